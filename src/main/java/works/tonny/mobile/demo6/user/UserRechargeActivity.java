/*
 * Shows the member's renewal details and starts payment for the renewal. onCreate() fetches the
 * details with a GET, fills six text views, and keeps the item map in data together with the
 * account flag. The submit button opens a dialog of payment methods from PayActivity.listAdapter.
 * Choosing a row posts a "paying" request built from data and the shown values. A text response
 * containing "success" opens PayActivity with the price, order id, notify addresses and chosen
 * payment type, then closes this screen. An error tag on load shows its message and closes the
 * screen.
 */
package works.tonny.mobile.demo6.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayActivity;

public class UserRechargeActivity extends AbstractActivity implements Authed {

    /**
     * The renewal item from the load response; it stays null until the load succeeds, and the
     * dialog handler reads alipayId, catalogId and the notify values from it.
     */
    private Map<String, Object> data;
    private ActivityHelper helper;
    /**
     * True only when the item's isaccount value equals "是"; it is passed to the payment list
     * adapter.
     */
    private boolean account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_recharge);
        getActionBarWrapper().setTitle("会员续费").setDisplayHomeAsUpEnabled(true);

        helper = ActivityHelper.getInstance(this);

        // The views are held in effectively final locals so the response and dialog callbacks can
        // read and write them.
        TextView date = (TextView) findViewById(R.id.date);
        TextView year = (TextView) findViewById(R.id.year);
        TextView yearnum = (TextView) findViewById(R.id.yearnum);
        TextView balance = (TextView) findViewById(R.id.balance);
        TextView paycost = (TextView) findViewById(R.id.paycost);
        TextView money = (TextView) findViewById(R.id.money);

        RequestTask task = new RequestTask(Application.getUrl(R.string.url_member_recharge), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Log.info(result);
                JSONObject object = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(object, "s2m", "body", "tag");
                // The screen also closes on an error tag, since nothing can be paid without the
                // item data.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(UserRechargeActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // The item is read from data/list/item; its string values are copied straight into
                // the views below.
                data = JsonParser.toObject(object, "data", "list", "item");
                Log.info(data);

                date.setText((String) data.get("date"));
                year.setText((String) data.get("year"));
                yearnum.setText((String) data.get("yearnum"));
                balance.setText((String) data.get("balance"));
                paycost.setText((String) data.get("paycost"));
                money.setText((String) data.get("money"));

                // Any value other than exactly "是", including a missing one, gives false.
                account = "是".equals(data.get("isaccount"));
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        helper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(UserRechargeActivity.this)
                        .setTitle("选择支付方式")
                        .setIcon(R.drawable.pay)
                        .setAdapter(PayActivity.listAdapter(UserRechargeActivity.this, account), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                try {
                                    // The clicked row position indexes PAY_TYPES directly, so the
                                    // adapter's row order has to match that array.
                                    final String paymentType = PayActivity.PAY_TYPES[i];
                                    // TEXT data type: the result is handled as a plain string and
                                    // tested with contains() below.
                                    RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.TEXT);
                                    task.addParam("action", "paying");
                                    final String alipayId = (String) data.get("alipayId");
                                    task.addParam("alipayId", alipayId);
                                    task.addParam("catalogId", (String) data.get("catalogId"));
                                    task.addParam("yearnum", yearnum.getText());
                                    task.addParam("paycost", paycost.getText().toString());
                                    // The shown amount is kept in a final local so it can also be
                                    // passed to PayActivity as the price.
                                    final String value = money.getText().toString();
                                    task.addParam("money", value);
                                    task.addParam("info", "会员续费");
                                    task.addParam("paymentType", PayActivity.PAY_TYPES[i]);
                                    task.setRequestProcess(new RequestTask.RequestProcess() {
                                        @Override
                                        public void execute(Object result) {
                                            super.execute(result);
                                            // Any response whose text contains "success" anywhere
                                            // counts as success.
                                            boolean success = result.toString().contains("success");
                                            Log.info(result);
                                            Toast.makeText(UserRechargeActivity.this, "提交" + (success ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
                                            if (success) {
                                                String aliNotify = (String) data.get("alipaynotify");
                                                String wxNotify = (String) data.get("wxpaynotify");
                                                // The arguments after the class read as name/value
                                                // pairs; alipayId doubles as the payment order
                                                // number "no".
                                                Intent intent = IntentUtils.newInstance(getApplicationContext(), PayActivity.class,
                                                        "subject", "会员续费", "body", "会员续费", "price", value, "no", alipayId,
                                                        "aliNotify", aliNotify, "wxNotify", wxNotify, "paymentType", paymentType);
                                                startActivity(intent);
                                                // This screen closes so that leaving the payment
                                                // screen does not return here.
                                                UserRechargeActivity.this.finish();
                                            }
                                        }
                                    });
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("取消", (di, i) -> di.dismiss())
                        .create().show();
            }
        });
    }
}
