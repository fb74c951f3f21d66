/*
 * Shows one match from the intent extras, offers its groups in a spinner and posts a matchApply
 * entry with the typed blood number and the chosen group. An error tag in the reply is toasted and
 * leaves the form usable. Otherwise the submit button is hidden, and the balance under data/item
 * decides the next step: no positive fee finishes the screen, while a positive fee opens a
 * PayDialog built from the same record.
 */
package works.tonny.mobile.demo6.match;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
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
 * Entry form for one match (the row of MatchApplyActivity as extras: id, title, date, time, addr,
 * groups, fee): the dog's blood number and a group are posted; an entry fee goes on to PayDialog.
 */
public class ApplyActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_match_apply);
        getActionBarWrapper().setTitle("参赛报名").setDisplayHomeAsUpEnabled(true);
        // Missing extras read as empty strings through extra, so the date line trims down to
        // whichever of date or time exists and the fee line stays blank without a fee.
        activityHelper.setText(R.id.title, extra("title"))
                .setText(R.id.date, StringUtils.trim(extra("date") + " " + extra("time")))
                .setText(R.id.addr, extra("addr"))
                .setText(R.id.fee, StringUtils.isEmpty(extra("fee")) ? "" : "报名费：" + extra("fee"));
        // The match row lists its groups comma-separated, e.g. "幼犬组,少年组,青年组,成年组".
        String[] groups = StringUtils.split(extra("groups"), ",，");
        // Both the ASCII and the full-width comma separate groups, e.g. "幼犬组，成年组" gives two
        // entries; a match with no groups gets an empty spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_query_spinner,
                groups == null ? new String[0] : groups);
        adapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);
        ((Spinner) findViewById(R.id.zubie)).setAdapter(adapter);
        activityHelper.setOnClickHandler(R.id.button_submit, view -> submit());
    }

    private String extra(String key) {
        return StringUtils.defaultString(getIntent().getStringExtra(key));
    }

    private void submit() {
        String blood = activityHelper.getValue(R.id.blood);
        // The selected item is null only when the spinner has no items, which submit reports as no
        // group being open for entry.
        Object zubie = ((Spinner) findViewById(R.id.zubie)).getSelectedItem();
        if (StringUtils.isEmpty(blood)) {
            Toast.makeText(this, "请输入参赛犬血统证书号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (zubie == null) {
            Toast.makeText(this, "该赛事暂无可报名的组别", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_match_apply),
                HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "matchApply");
        task.addParam("id", extra("id"));
        task.addParam("blood", blood);
        task.addParam("zubie", zubie.toString());
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object response) {
                JSONObject json = (JSONObject) response;
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(ApplyActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Hiding the button after an accepted post keeps the same entry from being sent
                // twice, including while its payment is pending.
                activityHelper.setVisible(R.id.button_submit, false);
                Map<String, Object> data = JsonParser.toObject(json, "data", "item");
                String balance = data == null ? null : (String) data.get("balance");
                // Without a fee the entry is complete; with one it stays unpaid until PayDialog's
                // payment (also listed among the orders).
                if (NumberUtils.toDouble(balance) <= 0) {
                    Toast.makeText(ApplyActivity.this, "报名成功", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                Toast.makeText(ApplyActivity.this, "报名已提交，请尽快完成支付.", Toast.LENGTH_SHORT).show();
                // The dialog is built on this activity, which stays open behind it; isaccount
                // equal to "是" becomes true, any other value or none gives false.
                new PayDialog(ApplyActivity.this, (String) data.get("catalogName"), "commonpay",
                        (String) data.get("alipayId"), (String) data.get("catalogId"), balance, extra("title"),
                        balance, (String) data.get("alipaynotify"), (String) data.get("wxpaynotify"),
                        "是".equals(data.get("isaccount")), (String) data.get("actionType")).create();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
