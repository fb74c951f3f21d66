/*
 * Shows a one-row shopping cart built from extras sent by GoodsActivity and leads to payment.
 * beforeCreate maps row keys to view ids and requests item details from the "url" extra, storing
 * data/list/item in result. afterCreate wires plus, minus and delete buttons on each row; each
 * finds the row's hidden index field next to it and updates that row's data. The add menu action
 * expects result to be loaded already. It writes the payment fields into result and starts
 * OtherPayActivity with it.
 */
package works.tonny.mobile.demo6.mall;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractListActivity;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.MultiViewAdapter;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.OtherPayActivity;

public class CartActivity extends AbstractListActivity implements Authed {
    /**
     * Filled by the details request, then extended with payment fields and passed on to
     * OtherPayActivity.
     */
    private Map<String, Object> result;

    @Override
    protected void beforeCreate() {
        super.beforeCreate();
        // Each row key is bound to a view id in item_cart; the listeners below read a row's
        // position back from the view bound to "_index".
        addMapping("image", R.id.list_item_image);
        addMapping("title", R.id.list_item_title);
        addMapping("summary", R.id.list_item_summary);
        addMapping("hyj", R.id.list_item_date);
        addMapping("num", R.id.cart_num);
        addMapping("_index", R.id.cart_index);

        Log.info(Application.getUrl("/jsp/csvclub/csvclient/me/sale_alipay_info.jsp?id=" + getIntent().getStringExtra("no")));

        // Uses the same "url" extra that GoodsActivity passes along with the item fields.
        RequestTask requestTask = new RequestTask(getIntent().getStringExtra("url"), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);
                final JSONObject jsonObject = (JSONObject) response;
                Map<String, Object> map = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (map != null && "error".equals(map.get("type"))) {
                    Toast.makeText(CartActivity.this, (String) map.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    result = JsonParser.toObject(jsonObject, "data", "list", "item");
                    Log.info(result);
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle("购物车").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        // Sibling views are found through view.getParent(), so the buttons must share a parent
        // with cart_num and cart_index in the row layout.
        MultiViewAdapter.OnClickListener addListener = (view, item, index) -> {
            EditText text = (EditText) ((ViewGroup) view.getParent()).findViewById(R.id.cart_num);
            // parseInt throws if the field holds anything but an integer, e.g. after the user
            // clears it.
            int num = Integer.parseInt(text.getText().toString());
            // With "3" in the field, 4 is shown and stored as the row's "num".
            text.setText(String.valueOf(++num));
            EditText editText = (EditText) ((ViewGroup) view.getParent()).findViewById(R.id.cart_index);
            listFragment.data(Integer.parseInt(editText.getText().toString())).put("num", num);
        };
        MultiViewAdapter.OnClickListener subtractListener = (view, item, index) -> {
            EditText text = (EditText) ((ViewGroup) view.getParent()).findViewById(R.id.cart_num);
            int num = Integer.parseInt(text.getText().toString());
            // The count never drops below 1: at 1 the field stays 1 and 1 is written back.
            if (num > 1) {
                text.setText(String.valueOf(--num));
            }
            EditText editText = (EditText) ((ViewGroup) view.getParent()).findViewById(R.id.cart_index);
            listFragment.data(Integer.parseInt(editText.getText().toString())).put("num", num);
        };
        MultiViewAdapter.OnClickListener deleteListener = (view, item, index) -> {
            EditText editText = (EditText) ((ViewGroup) view.getParent()).findViewById(R.id.cart_index);
            // Removes the row whose position is held in its own index field.
            listFragment.remove(Integer.parseInt(editText.getText().toString()));
        };
        listFragment.setViewClickListener(R.id.cart_add, addListener);
        listFragment.setViewClickListener(R.id.cart_num_left, subtractListener);
        listFragment.setViewClickListener(R.id.cart_delete, deleteListener);
    }

    @Override
    protected List<IDLinkedHashMap> getData() {
        // The cart always starts with this single row built from the intent extras.
        IDLinkedHashMap map = new IDLinkedHashMap();
        // Stored as an Integer, which the balance calculation below casts back.
        map.put("num", 1);
        map.put("no", getIntent().getStringExtra("no"));
        map.put("title", getIntent().getStringExtra("title"));
        map.put("image", getIntent().getStringExtra("image"));
        map.put("hyj", getIntent().getStringExtra("hyj"));
        map.put("date", getIntent().getStringExtra("date"));
        map.put("level", getIntent().getStringExtra("level"));
        map.put("kc", getIntent().getStringExtra("kc"));
        map.put("cjl", getIntent().getStringExtra("cjl"));
        map.put("scjg", getIntent().getStringExtra("scjg"));

        List<IDLinkedHashMap> list = new ArrayList<IDLinkedHashMap>();
        list.add(map);
        return list;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            int size = listFragment.size();
            // An empty cart shows a message and stops before any payment data is built.
            if (size == 0) {
                Toast.makeText(this, "没有东西哎", Toast.LENGTH_SHORT).show();
                return false;
            }
            HashMap<String, Object>[] data = new HashMap[size];
            for (int i = 0; i < size; i++) {
                data[i] = new HashMap<String, Object>();
                data[i].put("id", listFragment.data(i).get("id"));
                data[i].put("num", listFragment.data(i).get("num"));
            }

            result.put("action", "applysale");
            result.put("paymentType", "2");
            // Only the first row's count goes into the payment data.
            result.put("num", listFragment.data(0).get("num"));
            result.put("alipaynotify", result.get("alipaynotify"));
            result.put("wxpaynotify", result.get("wxpaynotify"));
            // Balance is the first row's count times the server balance, e.g. count 2 and "12.5"
            // gives 25.0; an unparsable balance becomes 0 through NumberUtils.toFloat.
            result.put("balance", (Integer) listFragment.data(0).get("num") * NumberUtils.toFloat(result.get("balance").toString()));

            Log.info(result);

            IntentUtils.startActivity(this, OtherPayActivity.class, result);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_list;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // Returning null leaves rows without item-click handling; only the row buttons react.
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_cart;
    }

    @Override
    protected int getListReplaceId() {
        return R.id.list;
    }

    protected String title() {
        return "购物车";
    }
}
