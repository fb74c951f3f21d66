/*
 * Confirms that the user controls a phone number before opening the screen passed in the clazz
 * extra. The get-code button sends a request for a code and starts a once-per-second countdown on
 * a Handler. The server reply stores a code value and the number the code was sent to. The submit
 * button compares the MD5 of the typed code with that value, and the typed number with the sent-to
 * number. Only when both match does it open the target with the mobile number and finish.
 */
package works.tonny.mobile.demo6;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.MD5;

public class PhoneVerifyActivity extends AbstractActivity {
    private ActivityHelper activityHelper;
    private String phone;
    private Button button;

    private Handler handler;
    /**
     * Seconds left before the get-code button is re-enabled; reset to 120 when the countdown ends.
     */
    private int count = 120;
    private Runnable runnable;
    /**
     * Set from the id field of the send-code response and compared against the MD5 of the typed
     * code; it stays null until a response arrives, so any submit before then fails the check.
     */
    private String code;
    private String codePhone; // the number code was sent to
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify);
        String title = getIntent().getStringExtra("title");
        phone = getIntent().getStringExtra("phone");
        final Class clazz = (Class)getIntent().getSerializableExtra("clazz");
        getActionBarWrapper().setTitle(title).setDisplayHomeAsUpEnabled(true);
        activityHelper = ActivityHelper.getInstance(this);

        try {
            EditText editText = (EditText) findViewById(R.id.login_username);
            // When the caller supplies a phone, the field is filled in and made non-focusable so
            // the number cannot be edited.
            if (StringUtils.isNotEmpty(phone)) {
                editText.setText(phone);
                editText.setFocusable(View.NOT_FOCUSABLE);
                editText.setFocusableInTouchMode(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        activityHelper.setOnClickHandler(R.id.button_login, view -> {
            String codeInput = activityHelper.getValue(R.id.code);
            String inputPhone = activityHelper.getValue(R.id.login_username);
            if (!Assert.notNull(this, inputPhone, "请填写手机号码")) {
                return;
            }
            String md5 = MD5.encode(codeInput);
            // Both checks are needed: the code must match, and the number must be the one the code
            // was sent to, so changing the number after requesting a code is rejected.
            if (!md5.equalsIgnoreCase(code) || !inputPhone.equals(codePhone)) {
                Toast.makeText(this, "验证码不正确", Toast.LENGTH_SHORT).show();
                return;
            }
            Map params = new HashMap<>();
            params.put("mobile", inputPhone);
            IntentUtils.startActivity(this, clazz, params);
            finish();
        });

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    daojishi();
                } catch (Exception e) {
                    ExceptionHandler.handle(PhoneVerifyActivity.this, e);
                }
            }
        };
        button = findViewById(R.id.user_reg_getcode);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = activityHelper.getValue(R.id.login_username);
                // Requires exactly eleven digits and nothing else, so a ten-digit number, a
                // leading plus sign or spaces all fail.
                if (!mobile.matches("\\d{11}")) {
                    Toast.makeText(PhoneVerifyActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // If a phone extra was given, the typed number must equal it.
                if (!Assert.assertTrue(PhoneVerifyActivity.this, phone == null || mobile.equals(phone), "请填写正确的手机号码")) {
                    return;
                }
                // The button stays unclickable until daojishi finishes the countdown, even if the
                // request fails.
                button.setClickable(false);
                RequestTask task = new RequestTask(Application.getUrl(R.string.url_user_getcode), HttpRequest.Method.Post, HttpRequest.DataType.XML);
                task.addParam("action", "sendMobile");
                task.addParam("mobile", mobile);
                task.setRequestProcess(new RequestTask.RequestProcess() {
                    @Override
                    public void execute(Object object) {
                        super.execute(object);
                        Map<String, Object> result = JsonParser.toObject(((JSONObject)object), "s2m", "body", "tag", "list", "item");
                        code = (String) result.get("id");
                        codePhone = mobile;
                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The first tick runs after 100ms; each tick then schedules the next one a second
                // later.
                handler.postDelayed(runnable, 100);
                button.setTextColor(Color.parseColor("#888888"));
            }
        });
    }

    /**
     * While count is above 0, each call schedules the next tick and shows the current value before
     * decrementing, so the label runs 120, 119, … 1. The call that finds 0 restores the label,
     * colour and clickability and resets count for the next request.
     */
    public void daojishi() {
        if(count > 0) {
            handler.postDelayed(runnable, 1000);
            button.setText("获取验证码(" + (count--) + ")");
        }
        else
        {
            count = 120;
            button.setText("获取验证码");
            button.setClickable(true);
            button.setTextColor(Color.parseColor("#000000"));
        }
    }

}
