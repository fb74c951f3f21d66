/*
 * Fetches the member's fee order once, when the screen is created, by posting action
 * memberRegisterFee, and keeps it in order. The pay button builds a PayDialog from that same map,
 * so it does nothing until the reply has arrived. A reply without data/item closes the screen with
 * the server's message or a generic text. Otherwise the catalog name and the amount are shown.
 */
package works.tonny.mobile.demo6.user;

import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.pay.PayDialog;

/**
 * Membership fee after the upgrade form: the server makes (or finds) the member's fee order, the
 * screen shows it, and paying goes through PayDialog like the other paid applications.
 */
public class MemberRegisterRechargeActivity extends AbstractActivity implements Authed {

    /**
     * The data/item map from the fee reply. It is written by the reply callback and read by the
     * pay button; it is null before the reply and is never cleared.
     */
    private Map<String, Object> order;

    @Override
    protected void create() {
        setContentView(R.layout.activity_member_register_recharge);
        getActionBarWrapper().setTitle("缴纳会费").setDisplayHomeAsUpEnabled(true);
        activityHelper.setOnClickHandler(R.id.button_pay, v -> {
            // Taps made before the order arrives are ignored instead of opening a dialog with
            // empty values.
            if (order == null) return;
            // balance fills two of PayDialog's arguments. An isaccount of 是 becomes true; any
            // other value, or none, becomes false.
            String balance = (String) order.get("balance");
            new PayDialog(this, (String) order.get("catalogName"), "commonpay", (String) order.get("alipayId"),
                    (String) order.get("catalogId"), balance, "会员注册费", balance, (String) order.get("alipaynotify"),
                    (String) order.get("wxpaynotify"), "是".equals(order.get("isaccount")), (String) order.get("actionType")).create();
        });

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "memberRegisterFee");
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject json = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                // The map is stored before the null check; the tag is used only to supply the
                // error text.
                order = JsonParser.toObject(json, "data", "item");
                if (order == null) {
                    Toast.makeText(MemberRegisterRechargeActivity.this, tag == null ? "获取会费失败" : (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                activityHelper.setText(R.id.catalogName, (String) order.get("catalogName"));
                activityHelper.setText(R.id.money, (String) order.get("balance"));
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
