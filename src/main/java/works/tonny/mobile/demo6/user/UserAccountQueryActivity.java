/*
 * Account and password lookup by phone number, marked deprecated. The get-code button checks that
 * the phone number is eleven digits, posts a sendMobile request, and stores the returned item id
 * in code. It also starts a 120-second countdown on the button by having a Handler re-post a
 * Runnable. The submit button MD5-hashes the entered code and compares it with the stored id. On a
 * match it sends another sendMobile request, and its response reveals the result area with the
 * username and password cleared.
 */
package works.tonny.mobile.demo6.user;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.common.widget.AbstractLoginActivity;
import works.tonny.mobile.demo6.R;

/**
 * 账号及密码查询
 *
 */
@Deprecated
public class UserAccountQueryActivity extends AbstractLoginActivity {

    private         ActivityHelper activityHelper;
    /**
     * Holds the id from the latest sendMobile response, which submit compares with the MD5 of the
     * typed code. It is null until a first response arrives.
     */
    private String code;

    private Runnable    runnable;
    private Handler     handler;
    private Button      button;
    /**
     * Seconds left in the countdown; daojishi sets it back to 120 when the countdown ends.
     */
    private         int count = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_query);
        getActionBarWrapper().setTitle("账号及密码查询").setDisplayHomeAsUpEnabled(true);
        try {

            activityHelper = ActivityHelper.getInstance(this);
            activityHelper.setOnClickHandler(R.id.button_submit, new OnClickHandler() {
                @Override
                public void onClick(View view) {
                    String code = activityHelper.getValue(R.id.code);
                    String phone = activityHelper.getValue(R.id.login_username);
                    String codeMd5 = MD5.encode(code);
                    if(!Assert.notNull(UserAccountQueryActivity.this,phone, "请填写手机号码")){
                        return;
                    }
                    if(!Assert.notNull(UserAccountQueryActivity.this,code, "请填写验证码")){
                        return;
                    }

                    // The comparison ignores case, so upper- and lower-case hex digits both match.
                    // If no code has been fetched yet, the field is null, the comparison is false
                    // and the error toast is shown.
                    if(codeMd5.equalsIgnoreCase(UserAccountQueryActivity.this.code)){
                        RequestTask requestTask = new RequestTask(Application.getUrl(R.string.url_user_getcode), HttpRequest.Method.Post, HttpRequest.DataType.XML);
                        requestTask.addParam("action", "sendMobile");
                        requestTask.addParam("mobile", phone);
                        requestTask.setRequestProcess(new RequestTask.RequestProcess() {

                            @Override
                            public void execute(Object obj) {
                                super.execute(obj);
                                Log.info(obj);
                                Map<String, Object> result = JsonParser.toObject((JSONObject) obj, "s2m", "body", "tag","list","item");
                                // This replaces the stored id, so a later submit must match the
                                // new value.
                                UserAccountQueryActivity.this.code = (String) result.get("id");
                                activityHelper.setVisible(R.id.result, true);
                                activityHelper.setText(R.id.username, "");
                                activityHelper.setText(R.id.password, "");
                            }
                        });
                        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }else{
                        Toast.makeText(UserAccountQueryActivity.this, "验证码不正确", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            });

            // Handler() binds to the looper of the thread running onCreate. The runnable calls
            // daojishi once per tick.
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        daojishi();
                    } catch (Exception e) {
                        Log.error(e);
                    }
                }
            };

            button = (Button) findViewById(R.id.user_reg_getcode);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String phone = activityHelper.getValue(R.id.login_username);

                    // The whole string must be exactly eleven digits; spaces, dashes or a country
                    // prefix are rejected.
                    if (!phone.matches("\\d{11}")) {
                        Toast.makeText(UserAccountQueryActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                        return;
                    }


                    // The button is disabled until daojishi re-enables it at the end of the
                    // countdown, which blocks repeated sends.
                    button.setClickable(false);

                    RequestTask requestTask = new RequestTask(Application.getUrl(R.string.url_user_getcode), HttpRequest.Method.Post, HttpRequest.DataType.XML);
                    requestTask.addParam("action", "sendMobile");
                    requestTask.addParam("mobile", phone);
                    requestTask.setRequestProcess(new RequestTask.RequestProcess() {

                        @Override
                        public void execute(Object obj) {
                            super.execute(obj);
                            Log.info(obj);
                            Map<String, Object> result = JsonParser.toObject((JSONObject) obj, "s2m", "body", "tag","list","item");
                            UserAccountQueryActivity.this.code = (String) result.get("id");
                        }
                    });
                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                    // The first tick fires after 100 ms. Each later tick is scheduled 1000 ms
                    // apart by daojishi itself.
                    handler.postDelayed(runnable, 100);
                    button.setTextColor(Color.parseColor("#888888"));
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * While count > 0 each call schedules the next tick and then shows the count. Because the
     * decrement comes after the value is read, the labels run 120 down to 1. The call that finds 0
     * resets the counter, the label and the colour, and re-enables the button.
     */
    public void daojishi() {
        if (count > 0) {  // 倒数120秒
            handler.postDelayed(runnable, 1000);
            // 设置按钮的内容
            button.setText("获取验证码" + "(" + count-- + ")");
        } else {
            count = 120;
            button.setText("获取验证码");
            button.setClickable(true);
            button.setTextColor(Color.parseColor("#000000"));// 变成黑色
        }
    }

}
