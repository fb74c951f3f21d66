/*
 * Changes the password with one POST. submit first checks the three fields locally, then posts
 * action updatePassword with the old and new values. On a success tag it writes the new password
 * into the current User, saves it with CSVApplication.saveUser and closes the screen. Any other
 * reply leaves the stored password untouched and shows the server's message or a generic text.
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
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Changes the password: the old one and the new one twice. The server checks the old one; on
 * success the stored user takes the new one, so later requests sign with it.
 */
public class PasswordActivity extends AbstractActivity implements Authed {

    @Override
    protected void create() {
        setContentView(R.layout.activity_password);
        getActionBarWrapper().setTitle("修改密码").setDisplayHomeAsUpEnabled(true);
        activityHelper.setOnClickHandler(R.id.button_submit, v -> submit());
    }

    private void submit() {
        String old = activityHelper.getValue(R.id.old_password);
        String password = activityHelper.getValue(R.id.password);
        // The checks run in order and stop at the first failure. The old password must be filled
        // in, and the new one must have length > 5, so 123456 passes and 12345 fails. The repeat
        // field must equal the new password.
        if (!Assert.notNull(this, old, "请填写原密码")
                || !Assert.assertTrue(this, password.length() > 5, "新密码至少6位")
                || !Assert.assertTrue(this, password.equals(activityHelper.getValue(R.id.re_password)), "两次输入的新密码不一致")) {
            return;
        }
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "updatePassword");
        task.addParam("oldpassword", old);
        task.addParam("password", password);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    // The local copy changes only after the server accepts the change. A failed
                    // attempt therefore never leaves the app holding a password the server does
                    // not know.
                    User user = CSVApplication.getCurrentUser();
                    user.setPassword(password);
                    CSVApplication.saveUser(user);
                    Toast.makeText(PasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A tag of another type shows its value text; when there is no tag at all,
                    // 修改失败 is shown.
                    Toast.makeText(PasswordActivity.this, tag == null ? "修改失败" : (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs the request alongside other AsyncTasks rather than behind them
        // on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
