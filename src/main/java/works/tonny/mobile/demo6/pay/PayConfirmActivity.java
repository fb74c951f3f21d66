package works.tonny.mobile.demo6.pay;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.R;

/**
 * Shows the payment record of a submitted application or booking (its fields as extras:
 * catalogName, balance, alipayId, catalogId, alipaynotify, wxpaynotify, isaccount, actionType,
 * action) and hands it on to PayDialog.
 */
public class PayConfirmActivity extends AbstractActivity {

    @Override
    protected void create() {
        setContentView(R.layout.activity_pay_confirm);
        getActionBarWrapper().setTitle("确认支付").setDisplayHomeAsUpEnabled(true);

        // The num row is hidden because payment records carry no quantity.
        activityHelper.setText(R.id.pay_subject, extra("catalogName"))
                .setText(R.id.pay_price, extra("balance"))
                .setText(R.id.pay_no, extra("alipayId"))
                .setVisible(R.id.pay_num_row, false);

        // PayDialog closes this screen once the server has accepted the payment.
        activityHelper.setOnClickHandler(R.id.button_pay, v -> new PayDialog(this,
                extra("catalogName"), extra("action"), extra("alipayId"), extra("catalogId"),
                extra("balance"), StringUtils.defaultString(extra("info")), extra("balance"),
                extra("alipaynotify"), extra("wxpaynotify"), "是".equals(extra("isaccount")),
                extra("actionType")).create());
    }

    /**
     * Sends the form's application: an error tag is shown and the form stays; otherwise the returned
     * payment record, labelled catalogName, goes on to this screen and the form closes.
     */
    public static void submit(AbstractActivity form, RequestTask task, String catalogName) {
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                // The base processing runs before the tag is checked.
                super.execute(result);
                JSONObject json = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                // Only an explicit error tag keeps the form open, so a reply with no tag is
                // treated as accepted.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(form, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(form, "提交成功，请尽快完成支付.", Toast.LENGTH_SHORT).show();
                Map<String, Object> record = JsonParser.toObject(json, "data", "item");
                // Without a record the form still closes, but no payment screen opens.
                if (record != null) {
                    // This overwrites any catalogName the server returned, and it changes the
                    // parsed map itself.
                    record.put("catalogName", catalogName);
                    IntentUtils.startActivity(form, PayConfirmActivity.class, record);
                }
                form.finish();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The extra as text (records carry strings), or null. */
    private String extra(String key) {
        // With no extras at all, every key reads as null.
        Object value = getIntent().getExtras() == null ? null : getIntent().getExtras().get(key);
        return value == null ? null : value.toString();
    }
}
