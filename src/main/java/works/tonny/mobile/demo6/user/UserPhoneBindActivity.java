/*
 * Binds a phone number to the current user, or replaces it if one is already saved, in two steps
 * behind a single button. Step 0 posts the password for validation, and success reveals the phone
 * section and sets step to 1, so the same button then calls bind(). The get-code button checks the
 * number, asks the server to send a code and stores the returned id with the number it went to. It
 * also starts a 120-tick countdown through handler and runnable. bind() compares the typed code
 * and number with those stored values locally before posting the bind request and saving the new
 * number on the cached user.
 */
package works.tonny.mobile.demo6.user;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.demo6.R;

/**
 * 用户操作 - 绑定手机号码
 */
public class UserPhoneBindActivity extends AbstractActivity implements Authed {

    /**
     * The get-code button; daojishi() changes its text, colour and clickability during the
     * countdown.
     */
    private Button button;
    private Handler handler;
    private Runnable runnable;
    /**
     * Remaining countdown ticks; daojishi() resets it to 120 when it reaches 0.
     */
    private int count = 120;
    private int step = 0; // 步骤, 0-验证密码; 1-绑定手机号码
    private String phone;
    private int mode = 0; // 0-绑定手机号, 1-更换手机号
    /**
     * Set from the send-code response; bind() compares it, ignoring case, with the MD5 of the
     * typed code.
     */
    private String code;
    private String codePhone; // the number code was sent to

    @Override
    protected void create() {
        setContentView(R.layout.activity_user_phone_bind);

        phone = Application.getCurrentUser().getPhone();
        // A non-empty saved number switches the title and sets mode 1, which later selects the
        // change action in bind().
        if (StringUtils.isNotEmpty(phone)) {
            getActionBarWrapper().setTitle("更换手机号").setDisplayHomeAsUpEnabled(true);
            mode = 1;
        } else {
            getActionBarWrapper().setTitle("绑定手机号").setDisplayHomeAsUpEnabled(true);
        }

        activityHelper.setOnClickHandler(R.id.button_login, view -> {
            if (step == 0) {
                step1();
            } else {
                bind();
            }
        });

        handler = new Handler();

        // The countdown step is wrapped so an exception inside it is logged rather than thrown out
        // of the handler callback.
        runnable = () -> {
            try {
                daojishi();
            } catch (Exception e) {
                Log.error(e);
            }
        };

        button = (Button) findViewById(R.id.user_reg_getcode);
        button.setOnClickListener(sendMobile);
    }

    private void step1() {
        String password = activityHelper.getValue(R.id.login_password);
        if (!Assert.notNull(this, password, "请输入密码")) return;

        RequestTask task = new RequestTask(Application.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "passwordValidation");
        task.addParam("password", password);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject object = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(object, "s2m", "body", "tag");
                // Only a tag of type "success" moves on to step 2; any other tag has its value
                // shown as the message.
                if (tag != null && "success".equals(tag.get("type"))) {
                    step2();
                } else {
                    Toast.makeText(UserPhoneBindActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void step2() {
        ((View) findViewById(R.id.login_password).getParent()).setVisibility(View.GONE);
        findViewById(R.id.phonecontainer).setVisibility(View.VISIBLE);
        step = 1;
    }

    private void bind() {
        String codeInput = activityHelper.getValue(R.id.code);
        // This local number shadows the phone field and is the one sent and saved.
        String phone = activityHelper.getValue(R.id.login_username);
        String code = MD5.encode(codeInput);
        if (!Assert.notNull(this, codeInput, "请填写验证码")) return;
        // The check is local. If no code has arrived yet, this.code is null and the comparison
        // fails. If the number was edited after the code was sent, it differs from codePhone and
        // is also rejected.
        if (!code.equalsIgnoreCase(this.code) || !phone.equals(codePhone)) {
            Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestTask task = new RequestTask(Application.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // mode 0 sends bindingPhone; mode 1 sends unbundlingPhone.
        task.addParam("action", mode == 0 ? "bindingPhone" : "unbundlingPhone");
        task.addParam("mobile", phone);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Log.info(result);
                JSONObject object = (JSONObject) result;
                Map<String, Object> tag = JsonParser.toObject(object, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    // The cached user is updated and saved, so the stored profile carries the new
                    // number after this screen closes.
                    Application.getCurrentUser().setPhone(phone);
                    Application.saveUser(Application.getCurrentUser());
                    finish();
                } else {
                    Toast.makeText(UserPhoneBindActivity.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View.OnClickListener sendMobile = (view) -> {
        String phone = activityHelper.getValue(R.id.login_username);
        // matches() tests the whole string, so it must be exactly 11 digits; "1380013800" (10
        // digits) or a number with spaces is refused.
        if (!phone.matches("\\d{11}")) {
            Toast.makeText(UserPhoneBindActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays unclickable until the countdown finishes, which blocks repeat sends.
        button.setClickable(false);
        RequestTask task = new RequestTask(Application.getUrl(R.string.url_user_getcode), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "sendMobile");
        task.addParam("mobile", phone);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                // code and codePhone are set together, so bind() checks the code against the
                // number it was actually sent to.
                UserPhoneBindActivity.this.code = (String) JsonParser.toObject((JSONObject) result, "s2m", "body", "tag", "list", "item").get("id");
                codePhone = phone;
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The countdown starts 100 ms after the tap, whatever the outcome of the send request.
        handler.postDelayed(runnable, 100);
        button.setTextColor(Color.parseColor("#888888"));
    };

    public void daojishi() {
        // Each call while count > 0 reposts itself one second later and shows the count before
        // decrementing. Ticks show 120 down to 1; the call after 1 sees 0 and restores the button.
        if (count > 0) {
            handler.postDelayed(runnable, 1000);
            button.setText("获取验证码(" + (count--) + ")");
        } else {
            count = 120;
            button.setText("获取验证码");
            button.setClickable(true);
            button.setTextColor(Color.parseColor("#000000"));
        }
    }
}
