/*
 * Shows an order received as intent extras, lets the member pick a payment method, and posts the
 * whole order to the pay url. The create method reads the extras into the order bundle, fills the
 * summary and wires the pay button to a chooser dialog whose rows come from
 * PayActivity.listAdapter. Picking a row calls pay with the matching PAY_TYPES code. Only when the
 * reply text contains "success" is PayActivity started with the order's subject, amount and
 * number, and this screen then closes.
 */
package works.tonny.mobile.demo6.pay;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Pays a goods order (mall checkout or survey order). Every extra of the order result (action,
 * alipayId, catalogId, balance, num, id, ...) is posted to the pay url with the chosen
 * paymentType; a "success" reply opens PayActivity.
 */
public class OtherPayActivity extends AbstractActivity {

    /**
     * Holds all intent extras of the order. It is never null after create, so extra and pay read
     * it without a check.
     */
    private Bundle order;

    @Override
    protected void create() {
        setContentView(R.layout.activity_pay_confirm);
        getActionBarWrapper().setTitle("订单支付").setDisplayHomeAsUpEnabled(true);

        // Falls back to an empty Bundle when the intent has no extras, so every extra lookup then
        // yields null instead of failing.
        order = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        // The quantity row is shown only when a num extra exists, so orders without num hide it.
        activityHelper.setText(R.id.pay_subject, subject())
                .setText(R.id.pay_price, extra("balance"))
                .setText(R.id.pay_no, extra("alipayId"))
                .setText(R.id.pay_num, extra("num"))
                .setVisible(R.id.pay_num_row, extra("num") != null);

        // The dialog position is used directly as an index into PAY_TYPES, which works because
        // listAdapter builds its rows in that order. Unless isaccount equals "是", only two rows
        // are listed, so the account code cannot be picked.
        activityHelper.setOnClickHandler(R.id.button_pay, v -> new AlertDialog.Builder(this)
                .setTitle("选择支付方式")
                .setIcon(R.drawable.pay)
                .setAdapter(PayActivity.listAdapter(this, "是".equals(extra("isaccount"))),
                        (dialog, which) -> pay(PayActivity.PAY_TYPES[which]))
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .create().show());
    }

    private void pay(String paymentType) {
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user_pay),
                HttpRequest.Method.Post, HttpRequest.DataType.TEXT);
        // Every extra is sent under its own key as text, so numeric extras go out in their
        // toString form; for example, an Integer num of 2 is sent as "2".
        for (String key : order.keySet())
            task.addParam(key, extra(key));
        task.addParam("paymentType", paymentType);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                Log.info(response);
                // Success is a plain substring test on the reply text, so any reply that contains
                // "success" anywhere counts.
                boolean result = response.toString().contains("success");
                Toast.makeText(OtherPayActivity.this, "提交" + (result ? "成功" : "失败"),
                        Toast.LENGTH_SHORT).show();
                if (result) {
                    // The subject is passed as both subject and body, balance as price, and
                    // alipayId as the order number no that PayActivity shows and pays.
                    Intent intent = IntentUtils.newInstance(OtherPayActivity.this,
                            PayActivity.class, "subject", subject(), "body", subject(),
                            "price", extra("balance"), "no", extra("alipayId"),
                            "aliNotify", extra("alipaynotify"), "wxNotify", extra("wxpaynotify"),
                            "paymentType", paymentType);
                    startActivity(intent);
                    // Closing here means the back button does not return to an order that was
                    // already submitted.
                    finish();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** What is paid for: the catalog name, else the goods title. */
    private String subject() {
        // Blank counts as missing. With catalogName "" and title "Dog food" the subject is "Dog
        // food"; with both blank it is "商品订单".
        return StringUtils.defaultIfBlank(extra("catalogName"), StringUtils.defaultIfBlank(extra("title"), "商品订单"));
    }

    /** The extra as text (the cart passes num and balance as numbers), or null. */
    private String extra(String key) {
        Object value = order.get(key);
        return value == null ? null : value.toString();
    }
}
