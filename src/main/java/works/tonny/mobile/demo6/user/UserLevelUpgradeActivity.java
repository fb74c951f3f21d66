/*
 * Loads the signed-in member's details from the server and lets them send a membership level
 * change request. create() sets up the screen, wires the upgrade button to submit(), and then
 * calls request(). The response fills the info views and sets type, which picks whether the prompt
 * offers a downgrade or an upgrade. Both requests treat a tag under s2m/body whose type is "error"
 * as a server-side refusal and show its value in a toast.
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

/**
 * 会员升级
 */
public class UserLevelUpgradeActivity extends AbstractActivity implements Authed {

    /**
     * Filled by loaded() from the server data: "0" selects the downgrade prompt, and any other
     * value, null included, selects the upgrade prompt.
     */
    private String type;

    @Override
    protected void create() {
        setContentView(R.layout.activity_user_level_upgrade);
        // The activity's label is the title.
        getActionBarWrapper().setTitle(String.valueOf(getTitle())).setDisplayHomeAsUpEnabled(true);

        // submit() sends no field from the loaded data, so the button works whether or not
        // request() has finished.
        activityHelper.setOnClickHandler(R.id.button_upgrade, view -> submit());

        request();
    }

    private void request() {
        // A POST with no parameters; execute() below casts the parsed result to JSONObject.
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_breed_userlevel_upgrade), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);

                JSONObject object = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(object, "s2m", "body", "tag");
                // Only an explicit error tag stops here; a missing tag falls through and the data
                // under data/info is used.
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(UserLevelUpgradeActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Map<String, Object> data = JsonParser.toObject(object, "data", "info");
                loaded(data);
            }

            @Override
            public void executeFailure(int error) {
                super.executeFailure(error);
                Toast.makeText(UserLevelUpgradeActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });
        // The thread pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each view gets the matching string from the info map; the keys are the server's names, for
     * example membernumber for the member code and housename for quanshe.
     */
    private void loaded(Map<String, Object> data) {
        activityHelper.setText(R.id.userid, (String) data.get("id"));
        activityHelper.setText(R.id.name, (String) data.get("name"));
        activityHelper.setText(R.id.usercode, (String) data.get("membernumber"));
        activityHelper.setText(R.id.quanshe, (String) data.get("housename"));
        activityHelper.setText(R.id.status, (String) data.get("status"));

        type = (String) data.get("type");

        // Example: type "0" shows the downgrade question; "1" or a missing type shows the upgrade
        // question.
        if ("0".equals(type)) {
            activityHelper.setText(R.id.status_text, "您是否要提交会员降级申请？\n提交完成后请与工作人员联系。");
        } else {
            activityHelper.setText(R.id.status_text, "您是否要提交会员升级申请？\n提交完成后请与工作人员联系。");
        }
    }

    private void submit() {
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // The action name is the only parameter; the server decides which change to apply.
        task.addParam("action", "memberLevelChange");
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);

                JSONObject object = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(object, "s2m", "body", "tag");
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(UserLevelUpgradeActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(UserLevelUpgradeActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                // On success the toast is shown and then the screen closes, returning to the
                // previous screen.
                finish();
            }

            @Override
            public void executeFailure(int error) {
                super.executeFailure(error);
                Toast.makeText(UserLevelUpgradeActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
