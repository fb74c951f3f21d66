/*
 * Renewal screen for one fee item, passed in as a map under the data extra. create() shows the
 * item's name and amount. The menu action validates the amount field, asks for a payment method
 * and calls pay(). pay() posts a recharge to the recharge endpoint with the item's catalogId, year
 * and alipayId and the entered amount. When the reply contains success, it starts PayActivity with
 * title as subject and body and finishes this screen. The chosen method is kept in the paymentType
 * field because the reply callback reads it from there.
 */
package works.tonny.mobile.demo6.pay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class RechargeActivity extends AbstractActivity implements Authed {

    private ActivityHelper activityHelper;
    private String catalogId;
    private String money;
    private String alipayId;
    private String year;
    private String title;
    private String wxNotify, aliNotify;
    private String paymentType;

    @Override
    protected void create() {
        setContentView(R.layout.activity_recharge);

        getActionBarWrapper().setTitle("会员续费").setDisplayHomeAsUpEnabled(true);

        activityHelper = ActivityHelper.getInstance(this);

        // The data extra must be present, since containsKey is called on it directly. A title
        // entry, when given, replaces the default bar title.
        Map<String, String> data = (Map<String, String>) getIntent()
                .getSerializableExtra("data");
        if (data.containsKey("title")) {
            getActionBarWrapper().setTitle(data.get("title"));
        }
        init(data);
    }

    private void init(Map<String, String> data) {
        // The amount is shown as given, cents included; the same string is kept in money.
        activityHelper
                .setText(R.id.feiyong, data.get("catalogName"))
                .setText(
                        R.id.je,
                        data.get("balance"));
        // The remaining values are kept for pay(), which sends catalogId, alipayId and year and
        // passes the notify URLs on to PayActivity.
        catalogId = data.get("catalogId");
        money = data.get("balance");
        alipayId = data.get("alipayId");
        year = data.get("year");
        aliNotify = data.get("alipaynotify");
        wxNotify = data.get("wxpaynotify");
        // If data has no title entry this is null, and PayActivity then gets null as both subject
        // and body.
        title = data.get("title");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_breed_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // This is final so the dialog listener can pass it to pay(). The amount is fixed when
            // the menu item is tapped, not when a method is picked.
            final String price = activityHelper.getValue(R.id.je);
            // The amount is taken from the field, so user edits apply. toFloat gives 0 for a
            // non-numeric entry, which shows the toast.
            if (StringUtils.isEmpty(price) || NumberUtils.toFloat(price) <= 0) {
                Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
                return false;
            }

            new AlertDialog.Builder(this)
                    .setTitle("选择支付方式")
                    .setIcon(R.drawable.pay)
                    .setAdapter(PayActivity.listAdapter(RechargeActivity.this, false),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The method is stored for the reply callback, which reads
                                    // this field rather than the parameter passed to pay().
                                    RechargeActivity.this.paymentType = PayActivity.PAY_TYPES[which];
                                    pay(PayActivity.PAY_TYPES[which], price);
                                }

                            })
                    .setNegativeButton("取消",
                            (dialog, which) -> dialog.dismiss()).create().show();
        }
        // The superclass receives every item, including add after its dialog has been shown.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This runs once per method tap, and each tap builds and sends its own request.
     */
    private void pay(String paymentType, String price) {
        RequestTask task = new RequestTask(
                CSVApplication.getUrl(R.string.url_user_recharge),
                HttpRequest.Method.Post, HttpRequest.DataType.TEXT);
        task.addParam("action", "recharge");
        task.addParam("alipayId", alipayId);
        task.addParam("catalogId", catalogId);
        task.addParam("year", year);
        // The validated text from the field, not money, is sent as balance and later passed to
        // PayActivity as its price.
        task.addParam("balance", price);
        // The note is read from its field at send time.
        task.addParam("info", activityHelper.getValue(R.id.bz));
        task.addParam("paymentType", paymentType);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                super.execute(response);

                // Any reply containing success counts as accepted. Otherwise only the failure
                // toast appears and the screen stays open for another try.
                boolean result = response.toString().contains("success");
                Toast.makeText(RechargeActivity.this,
                        "提交" + (result ? "成功" : "失败"), Toast.LENGTH_SHORT)
                        .show();
                if (result) {
                    Intent intent = IntentUtils.newInstance(getApplicationContext(),
                            PayActivity.class, "subject", title, "body",
                            title, "price", price, "no", alipayId,
                            "aliNotify", aliNotify, "wxNotify",wxNotify, "paymentType", RechargeActivity.this.paymentType);
                    startActivity(intent);
                    finish();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
