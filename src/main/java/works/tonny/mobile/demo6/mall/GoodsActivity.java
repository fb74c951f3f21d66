/*
 * Shows a goods detail page. The title, image, price and other fields come straight from intent
 * extras. The cart button sends the same extras, plus the "url" extra, on to CartActivity. A
 * request to "url" then fetches the description and sale code, or shows the server's error message
 * and closes the page. Extras fill the page at once; the remote fields arrive later through
 * bindData.
 */
package works.tonny.mobile.demo6.mall;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.demo6.R;

public class GoodsActivity extends AbstractActivity implements Authed {
    private ActivityHelper activityHelper;

    @Override
    protected void create() {
        setContentView(R.layout.activity_goods);
        activityHelper = ActivityHelper.getInstance(this);
        getIntent().getStringExtra("url");
        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle(getIntent().getStringExtra("title"));
        actionBarWrapper.setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("title");
        activityHelper.setText(R.id.sale_title, title);

        // Read as a serializable extra and cast to String; if the extra is missing, the toString
        // call below throws.
        String image = (String) getIntent().getSerializableExtra("image");
        activityHelper.setImage(R.id.sale_image, image.toString());
        String hyj = getIntent().getStringExtra("hyj");
        // The price extra is shown after the yuan sign, e.g. "88" becomes "￥88".
        activityHelper.setText(R.id.sale_price, "￥" + hyj);
        String date = getIntent().getStringExtra("date");
        activityHelper.setText(R.id.sale_date, date);
        String level = getIntent().getStringExtra("level");
        activityHelper.setText(R.id.sale_level, level);
        String kc = getIntent().getStringExtra("kc");
        activityHelper.setText(R.id.sale_kc, kc);
        String cjl = getIntent().getStringExtra("cjl");
        activityHelper.setText(R.id.sale_cjl, cjl);
        String scjg = getIntent().getStringExtra("scjg");
        String no = getIntent().getStringExtra("no");
        activityHelper.setText(R.id.sale_scjg, scjg);

        activityHelper.setOnClickHandler(R.id.sale_cart, (view) -> {
            // Extras go as key/value pairs under the same keys that CartActivity.getData reads
            // back.
            IntentUtils.startActivity(this, CartActivity.class, "url", getIntent().getStringExtra("url"), "no", no, "title", title, "image", image, "hyj", hyj, "date", date, "level", level, "kc", kc, "cjl", cjl, "scjg", scjg);
        });

        // Same URL CartActivity later requests for its payment details.
        RequestTask requestTask = new RequestTask(getIntent().getStringExtra("url"), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                final JSONObject jsonObject = (JSONObject) response;
                Map<String, Object> map = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (map != null && "error".equals(map.get("type"))) {
                    Toast.makeText(GoodsActivity.this, (String) map.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    final Map<String, Object> item = JsonParser.toObject(jsonObject, "data", "list", "item");
                    // The info and sale-code fields are set from data/list/item inside the
                    // callback passed to bindData.
                    bindData(binding -> {
                        activityHelper.setText(R.id.info, (String) item.get("info"));
                        activityHelper.setText(R.id.sale_no, (String) item.get("saleCode"));
                    });
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
