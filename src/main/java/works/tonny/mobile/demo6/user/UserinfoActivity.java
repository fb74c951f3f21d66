/*
 * Shows the signed-in user's profile and lets the user change the avatar and nickname, log out, or
 * open the phone-binding, level-upgrade and settings screens. create() wires the click handlers
 * and then fills the views from CSVApplication's current user through setUser(). An avatar change
 * first passes a runtime permission check, then goes through the camera (request 1) or the gallery
 * picker (request 2). Both feed a crop whose result arrives as request 3, is saved to a cache file
 * and is posted by updateHeader(). A nickname edit comes back as request 100 and is posted by
 * updateNickname(), which compares the text with the cached nickname field so unchanged text sends
 * nothing.
 */
package works.tonny.mobile.demo6.user;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.PhoneVerifyActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.common.CommonEditActivity;
import works.tonny.mobile.utils.PermissionUtil;

public class UserinfoActivity extends AbstractActivity implements Authed {

    /**
     * File name handed to ImageTools.createImageFile as the target of the camera shot.
     */
    public static final String CSV_HEAD_JPG = "csv_head.jpg";
    /**
     * Request code for the camera intent; onActivityResult matches it and crops the photo stored
     * at uri.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    private ImageView imageView;
    /**
     * Where the camera writes its photo; set just before the camera starts and read again when
     * request 1 returns, so it must keep its value between the two calls.
     */
    private Uri uri;
    /**
     * Current user captured by setUser(); the nickname editor is prefilled with its name.
     */
    private User user;
    private TextView nickView;
    private TextView phoneText;
    /**
     * Nickname last loaded or last confirmed by the server; updateNickname() skips the request
     * when the view text equals it.
     */
    private String nickname;
    private ActivityHelper activityHelper;
    /**
     * Camera path: once CAMERA and WRITE_EXTERNAL_STORAGE are granted, it creates the target file,
     * keeps its Uri in uri and starts the camera with request code 1.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            uri = ImageTools.createImageFile(getBaseContext(), CSV_HEAD_JPG);
            IntentUtils.startCamera(UserinfoActivity.this, uri, REQUEST_TAKE_PHOTO);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(UserinfoActivity.this, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Gallery path: once storage read is granted, it opens the picker with request code 2, whose
     * result onActivityResult sends on to the crop.
     */
    PermissionUtil.IPermissionsResult storageResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            IntentUtils.startImagePicker(UserinfoActivity.this, 2);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(UserinfoActivity.this, "您未授权访问相册!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionUtil needs every permission result so it can call passPermissions or
        // forbidPermissions on the callback given to checkPermissions.
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_userinfo);

        getActionBarWrapper().setTitle("用户").setDisplayHomeAsUpEnabled(true);

        activityHelper = ActivityHelper.getInstance(this);
        // Logging out clears the session through CSVApplication and closes this screen.
        activityHelper.setOnClickHandler(R.id.button_logout, (v) -> {
            CSVApplication.logout();
            finish();
        });

        imageView = (ImageView) findViewById(R.id.user_head);
        activityHelper.setOnClickHandler(R.id.album, (view) -> {
            //请求权限
            PermissionUtil.getInstance().checkPermissions(UserinfoActivity.this
                    , new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    "相机相册存储权限使用说明：用于拍摄或选择用户头像", storageResult);
        });
        activityHelper.setOnClickHandler(R.id.camera, (view) -> {
            //请求权限
            PermissionUtil.getInstance().checkPermissions(UserinfoActivity.this
                    , new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    "相机相册存储权限使用说明：用于拍摄或选择用户头像", permissionsResult);
        });
        activityHelper.setOnClickHandler(R.id.userlevel, (v) -> {
            IntentUtils.startActivity(UserinfoActivity.this, UserLevelUpgradeActivity.class);
        });
        // Editing the profile needs a bound phone. With one, the user must first pass
        // PhoneVerifyActivity, which gets the real target UserInfoEditActivity in "clazz". Without
        // one, only a toast is shown.
        activityHelper.setOnClickHandler(R.id.userinfo_edit, (v) -> {
            User user = CSVApplication.getCurrentUser();
            if (StringUtils.isEmpty(user.getPhone())) {
                Toast.makeText(UserinfoActivity.this, "请先绑定手机号", Toast.LENGTH_SHORT).show();
            } else {
                Map map = new HashMap<>();
                map.put("title", "修改会员信息");
                map.put("clazz", UserInfoEditActivity.class);
                map.put("phone", user.getPhone());
                IntentUtils.startActivity(UserinfoActivity.this, PhoneVerifyActivity.class, map);
            }
        });
        // Uses the same verify-then-forward flow; the title reads "bind" when no phone is stored
        // and "change" otherwise.
        activityHelper.setOnClickHandler(R.id.bind_phone, (v) -> {
            User user = CSVApplication.getCurrentUser();
            Map map = new HashMap<>();
            map.put("title", StringUtils.isEmpty(user.getPhone()) ? "绑定手机号" : "更换手机号");
            map.put("clazz", UserPhoneBindActivity.class);
            map.put("phone", user.getPhone());
            IntentUtils.startActivity(UserinfoActivity.this, PhoneVerifyActivity.class, map);
        });
        activityHelper.setOnClickHandler(R.id.action_settings, (v) -> {
            IntentUtils.startActivity(UserinfoActivity.this, SettingActivity.class);
        });
        nickView = (TextView) findViewById(R.id.nickname);
        phoneText = (TextView) findViewById(R.id.bind_phone_text);
        // Tapping the nickname opens the shared editor prefilled with the current name; its result
        // comes back as request 100.
        nickView.setOnClickListener((view) -> {
                    Intent intent = new Intent();
                    intent.setClass(UserinfoActivity.this, CommonEditActivity.class);
                    intent.putExtra("title", "修改昵称");
                    intent.putExtra("value", user.getName());
                    startActivityForResult(intent, 100);
                }
        );
        // Must run last, because it writes into nickView, phoneText and activityHelper, which are
        // assigned above.
        setUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees touches that no child view consumed. Releasing such a
        // touch triggers a nickname save attempt, and every touch clears focus from the nickname
        // view.
        if (event.getAction() == MotionEvent.ACTION_UP) {  //抬起
            updateNickname();
        }
        nickView.clearFocus();
        return super.onTouchEvent(event);
    }

    /**
     * Sends the nickname view's text to the server when it differs from nickname. For example,
     * with nickname "Tom", the text "Tom" returns at once, while "Tomas" posts
     * action=updatenickname with nickname=Tomas.
     */
    private void updateNickname() {
        String nick = nickView.getText().toString();
        if (nick.equals(nickname)) {
            return;
        }
        // Uses the same endpoint as the avatar upload, with the action parameter telling the two
        // apart; the callback receives the response as a JSONObject.
        final RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user_header), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "updatenickname");
        task.addParam("nickname", nick);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject jsonObject = (JSONObject) result;
                // The s2m/body/tag node's "type" marks success; otherwise its "value" is the
                // message shown. A null node shows nothing.
                Map<String, Object> entity = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (entity != null && "success".equals(entity.get("type"))) {
                    // On success the app-wide user, the cached nickname and the view all take the
                    // new name, so a repeat call with the same text is a no-op.
                    CSVApplication.getCurrentUser().setName(nick);
                    nickname = nick;
                    nickView.setText(nickname);
                    Toast.makeText(UserinfoActivity.this, "更新昵称成功", Toast.LENGTH_SHORT).show();
                } else if (entity != null) {
                    Toast.makeText(UserinfoActivity.this, (String) entity.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Running on the thread pool keeps the task from queuing behind other AsyncTasks on the
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads the cropped avatar file as the "photo" parameter and only reports the outcome in a
     * toast. The caller has already shown the new bitmap, so a failed upload still leaves it on
     * screen.
     */
    private void updateHeader(File file) {
        final RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_user_header), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "updatePhoto");
        task.addParam("type", "updatePhoto");

        Log.info(file.getAbsolutePath() + " " + file.length() + " " + new Date(file.lastModified()));

        task.addParam("photo", file);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject jsonObject = (JSONObject) result;
                Log.info(jsonObject);
                Map<String, Object> entity = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (entity != null && "success".equals(entity.get("type"))) {
                    Toast.makeText(UserinfoActivity.this, "更新头像成功", Toast.LENGTH_SHORT).show();
                } else if (entity != null) {
                    Toast.makeText(UserinfoActivity.this, (String) entity.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the views from the current user; any exception goes to ExceptionHandler so create()
     * still completes.
     */
    private void setUser() {
        try {
            user = CSVApplication.getCurrentUser();
            String nick = user.getName();
            nickname = nick;
            nickView.setText(nick);
            activityHelper.setText(R.id.login_username, user.getUsername());
            activityHelper.setImage(R.id.user_head, user.getHeader());

            String phone = user.getPhone();
            if (StringUtils.isNotEmpty(phone)) {
                // Masks the middle digits. For example, 13812345678 gives substring(0,3) "138" and
                // substring(7) "5678", shown as 138****5678. A phone shorter than 7 characters
                // throws here, which the catch below handles.
                phoneText.setText("已绑定手机号:" + phone.substring(0, 3) + "****" + phone.substring(7));
            }
        } catch (Exception e) {
            ExceptionHandler.handle(this, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base call and the logging are wrapped so that a failure in either still lets the
        // result handling below run.
        try {
            super.onActivityResult(requestCode, resultCode, data);
            Log.info("{0} {1} {2}", requestCode, resultCode, data);
        } catch (Exception e) {
            Log.error(e);
        }
        // A cancelled or failed result is ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                try {
                    //裁切图片
                    ImageTools.cropImage(this, uri, 1, 1, 300, 300, 3);
                } catch (Exception e) {
                    ExceptionHandler.handle(this, e);
                }
                break;
            // Crop result: the image Uri comes from data, or, when data has none, from the
            // intent's action string parsed as a Uri. The decoded bitmap is saved to temp_crop.jpg
            // in the external cache, shown, then uploaded. Errors are only logged.
            case 3:
                try {
                    Uri imageUri = data.getData();
                    Log.info(imageUri);
                    String action = data.getAction();
                    Log.info(action);
                    if (imageUri == null && action != null) {
                        imageUri = Uri.parse(action);
                    }
                    Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                    File file = FileUtils.getExternalCacheDir("temp_crop.jpg");
                    ImageTools.savePhoto(bitmap, file);
                    imageView.setImageBitmap(bitmap);
                    updateHeader(file);
                } catch (Exception e) {
                    Log.error(e);
                }
                break;
            // Picker result: the chosen image goes through the same crop, so both avatar sources
            // end in case 3.
            case 2:
                Log.info(data.getData());
                ImageTools.cropImage(this, data.getData(), 1, 1, 300, 300, 3);
                break;
            // The editor returns the new name in "value". It is shown and then posted; if it
            // equals the cached nickname, updateNickname() sends nothing.
            case 100:
                nickView.setText(data.getStringExtra("value"));
                updateNickname();
                break;
        }
    }
}
