/*
 * Collects a document name, a note and one photo, and posts them with action uploadInfo. Tapping
 * the photo view goes through PermissionUtil first; once camera and storage are granted,
 * passPermissions starts ImageSelector. The picked picture comes back through onActivityResult,
 * which keeps it in photo and shows it in the same view. onRequestPermissionsResult must forward
 * to PermissionUtil, or the pending permission answer would never reach permissionsResult. submit
 * checks the name and the photo before sending, and closes the screen only on a success reply.
 */
package works.tonny.mobile.demo6.user;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.ImageSelector;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.utils.PermissionUtil;

/**
 * Document upload: a name and a note for the document and its photo, from the camera or the
 * gallery, sent to the club in one multipart request.
 */
public class InfoActivity extends AbstractActivity implements Authed {

    /**
     * Set only by the image selector callback. It stays null until a picture is chosen, and submit
     * refuses to send without one.
     */
    private File photo;

    /**
     * Created with the activity as a field initialiser, before create runs. One selector serves
     * every pick, and its onActivityResult hook below receives the result.
     */
    ImageSelector imageSelector = new ImageSelector(this, "works.tonny.apps.csvfileProvider", FileUtils.getExternalCacheDir("/csv"), "选择图片", false);

    /**
     * The shared answer to the permission check. A grant opens the selector with "/info"; a
     * refusal only shows a toast and leaves photo as it was.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            imageSelector.make("/info");
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(InfoActivity.this, "您未授权访问照片!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result to the singleton, which answers the pending callback only for its
        // own request code.
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_info);
        getActionBarWrapper().setTitle("资料上传").setDisplayHomeAsUpEnabled(true);
        // Camera and external storage are asked for together. If either one is missing, the
        // explanation toast appears and the system dialog opens.
        activityHelper.setOnClickHandler(R.id.photo, v -> PermissionUtil.getInstance().checkPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "相机相册存储权限使用说明：用于拍摄或选择要上传的资料", permissionsResult));
        activityHelper.setOnClickHandler(R.id.button_submit, v -> submit());
    }

    private void submit() {
        String title = activityHelper.getValue(R.id.title);
        // The || chain stops at the first failing check, so only one message appears. The note
        // field is optional and is sent as it is.
        if (!Assert.notNull(this, title, "请填写资料名称") || !Assert.assertTrue(this, photo != null, "请选择资料照片")) {
            return;
        }
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "uploadInfo");
        task.addParam("title", title);
        task.addParam("info", activityHelper.getValue(R.id.info));
        task.addParam("photo", photo);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                Map<String, Object> tag = JsonParser.toObject((JSONObject) result, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    Toast.makeText(InfoActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
                    // Only a success closes the screen; on failure the typed fields and the chosen
                    // photo stay for another try.
                    finish();
                } else {
                    Toast.makeText(InfoActivity.this, tag == null ? "上传失败" : (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the selector. When it yields a picture, the callback
        // keeps the file for the upload and shows the bitmap in the photo view.
        imageSelector.onActivityResult(requestCode, resultCode, data, (bitmap, file) -> {
            photo = file;
            activityHelper.setImage((ImageView) findViewById(R.id.photo), bitmap);
        });
    }
}
