/*
 * Signs a member in: login reads the two fields, stops on a blank one, stores a User holding them,
 * then sends a GET to the user URL whose XML reply reaches execute as a JSONObject. If the reply
 * has an info block and no error tag, the profile fields are copied into the same User, it is
 * saved again, and the screen finishes with result code 200. An error reply or a failed request
 * calls CSVApplication.logout instead.
 */
package works.tonny.mobile.demo6;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractLoginActivity;
import works.tonny.mobile.demo6.user.RegisterActivity;

/**
 * Sign-in: the user name and password are checked by the server with the member's own request;
 * on success they become the app's user and the screen returns result code 200.
 */
public class LoginActivity extends AbstractLoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getActionBarWrapper().setTitle("登录").setDisplayHomeAsUpEnabled(true);
        // The login button runs login(); the register link opens RegisterActivity without waiting
        // for a result.
        activityHelper.setOnClickHandler(R.id.button_login, view -> login());
        activityHelper.setOnClickHandler(R.id.register, view -> IntentUtils.startActivity(this, RegisterActivity.class));
    }

    private void login() {
        String username = activityHelper.getValue(R.id.login_username);
        String password = activityHelper.getValue(R.id.login_password);
        // The || short-circuits, so the password is only checked once the user name has passed.
        if (!Assert.notNull(this, username, "请填写用户名") || !Assert.notNull(this, password, "请填写密码")) {
            return;
        }
        User user = new User();
        user.setUsername(username);
        user.setPassword(password);
        // The request carries the credentials of the application's user.
        CSVApplication.saveUser(user);
        // The reply is read as XML, and the result passed to execute below is cast to JSONObject.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user), HttpRequest.Method.Get, HttpRequest.DataType.XML, false);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                JSONObject resp = (JSONObject) result;
                // Errors come at s2m/body/tag and the profile at data/info; either lookup yields
                // null when its path is absent.
                Map<String, Object> error = JsonParser.toObject(resp, "s2m", "body", "tag");
                Map<String, Object> info = JsonParser.toObject(resp, "data", "info");
                // A reply counts as failed when info is missing, or when the tag's type is "error"
                // even if info is present. The toast then shows the tag's value, or the fallback
                // text when there is no tag.
                if (info == null || (error != null && "error".equals(error.get("type")))) {
                    CSVApplication.logout();
                    Toast.makeText(LoginActivity.this, error != null ? (String) error.get("value") : "登录失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The profile fields go onto the same User object that already holds the
                // credentials, so the second save stores both.
                user.setName((String) info.get("name"));
                user.setHeader((String) info.get("img"));
                user.setMembertype((String) info.get("membertype"));
                user.setPhone((String) info.get("approvephone"));
                CSVApplication.saveUser(user);
                // The caller must test for 200 rather than RESULT_OK.
                setResult(200);
                finish();
            }

            @Override
            public void executeFailure(Object errors) {
                // The user is logged out before the default failure handling runs.
                CSVApplication.logout();
                super.executeFailure(errors);
            }
        });
        task.execute();
    }
}
