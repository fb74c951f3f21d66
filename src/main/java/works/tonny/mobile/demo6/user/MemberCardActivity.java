/*
 * Shows the member card. The button only opens UserRechargeActivity. The data is fetched in
 * onResume rather than in create, so coming back from that screen sends a new GET. The reply is
 * read twice: s2m/body/tag for an error message, and data/info for the fields. A missing info node
 * or an error tag closes the screen with a toast; otherwise five info values are written into
 * their views.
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
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * 会员卡: the member's card number, type, valid-until date and account balance from the server;
 * 续费 leads to the renewal screen. Reloads on every resume so a renewal shows at once.
 */
public class MemberCardActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_member_card);
        getActionBarWrapper().setTitle("会员卡").setDisplayHomeAsUpEnabled(true);
        activityHelper.setOnClickHandler(R.id.button_recharge,
                v -> IntentUtils.startActivity(this, UserRechargeActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_member_card),
                HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                Map<String, Object> info = JsonParser.toObject((JSONObject) result, "data", "info");
                // Either condition closes the screen: no info node at all, or an error tag even
                // when info came back. A tag of any other type together with an info node counts
                // as success.
                if (info == null || (tag != null && "error".equals(tag.get("type")))) {
                    // When there is no tag, the generic 读取会员卡失败 text is used.
                    Toast.makeText(MemberCardActivity.this, tag == null ? "读取会员卡失败" : (String) tag.get("value"),
                            Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // Each value is cast to String, so the reply must carry these fields as text; a
                // missing key passes null.
                activityHelper.setText(R.id.membernumber, (String) info.get("membernumber"))
                        .setText(R.id.name, (String) info.get("name"))
                        .setText(R.id.membertype, (String) info.get("membertype"))
                        .setText(R.id.validdate, (String) info.get("validdate"))
                        .setText(R.id.balance, (String) info.get("balance"));
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
