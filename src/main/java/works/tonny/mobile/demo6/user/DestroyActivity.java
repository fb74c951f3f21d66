/*
 * Deletes the signed-in member's account. The submit button only opens a confirmation dialog, and
 * only its 注销 button calls destroyAccount, which posts action destroyMember to the shared
 * form-action url. The reply's s2m/body/tag node decides the outcome. A success type logs out
 * locally, brings MainActivity back to the top and closes this screen. Anything else leaves the
 * user here with the server's message or a generic failure text.
 */
package works.tonny.mobile.demo6.user;

import android.app.AlertDialog;
import android.content.Intent;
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
import works.tonny.mobile.demo6.MainActivity;
import works.tonny.mobile.demo6.R;

/**
 * Deletes the member's account after a confirmation, then signs out and returns to the main
 * screen, closing the profile screens above it.
 */
public class DestroyActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_destroy);
        getActionBarWrapper().setTitle("注销账户").setDisplayHomeAsUpEnabled(true);
        activityHelper.setOnClickHandler(R.id.button_submit, v -> new AlertDialog.Builder(this)
                .setTitle("注销账户")
                .setMessage("注销后账户及其数据将被删除且无法恢复，确定注销吗？")
                .setPositiveButton("注销", (dialog, which) -> destroyAccount())
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .create().show());
    }

    private void destroyAccount() {
        // A new task is built on each confirmation, and its only parameter is the action name.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "destroyMember");
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    // The local session is cleared before MainActivity is started, so that screen
                    // comes up after the logout.
                    CSVApplication.logout();
                    Toast.makeText(DestroyActivity.this, "账户已注销", Toast.LENGTH_SHORT).show();
                    // CLEAR_TOP finishes the activities stacked above an existing MainActivity,
                    // and SINGLE_TOP reuses that instance instead of creating a new one. finish()
                    // then also closes this screen in case it is not above MainActivity.
                    startActivity(new Intent(DestroyActivity.this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else {
                    // A tag of another type shows its value text; when there is no tag at all, the
                    // generic 注销失败 is shown.
                    Toast.makeText(DestroyActivity.this, tag == null ? "注销失败" : (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks instead of queueing it
        // on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
