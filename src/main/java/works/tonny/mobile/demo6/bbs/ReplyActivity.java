/*
 * Posts a topic or a reply. create reads the mode from the intent, defaulting to picture, finds
 * the column name in BbsInstance, and adapts the form. The camera and album buttons first request
 * permissions, then launch a capture or picker whose result goes to picked, which copies the media
 * into the external cache and records it in pictures, or in video and videoImage. submit validates
 * the form and sends one POST with the text, every kept file and the picture count. It disables
 * the button and shows a loading dialog until execute or executeFailure re-enables it or closes
 * the screen.
 */
package works.tonny.mobile.demo6.bbs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.Assert;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.ImageTools;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.utils.PermissionUtil;

/**
 * Posts a new topic to the column columnId (mode "picture": title, text and up to 9 photos; mode
 * "video": title, text and one video), or with mode "reply" a reply to the topic cardId. A topic
 * the server keeps for review (tag isShow="0") is announced before the screen closes.
 */
public class ReplyActivity extends AbstractActivity implements Authed {
    /**
     * Enforced by full() in picture and reply modes only.
     */
    private static final int MAX_PICTURES = 9;
    /**
     * Kept in the order added; entry i is sent as photo(i+1).
     */
    private final List<File> pictures = new ArrayList<>();
    /**
     * Replaced by each new pick, because every video is copied to the same cache path.
     */
    private File video;
    private File videoImage;
    private String mode;
    /**
     * Kept in a field so the result listener, which runs later, reads the same uri the camera was
     * given.
     */
    private Uri cameraUri;
    /**
     * Created on the first submit and reused after that.
     */
    private LoadingDialog loadingDialog;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so PermissionUtil can call the pending passPermissions or forbidPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_topic_post);
        // A missing or empty extra means picture mode.
        mode = StringUtils.defaultIfEmpty(getIntent().getStringExtra("mode"), "picture");
        boolean reply = "reply".equals(mode);
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true).setTitle(reply ? "回复" : "发布帖子");
        Column column = null;
        // If no column id matches, or columnId is absent, column stays null and the column row is
        // hidden.
        if (BbsInstance.getColumns() != null) {
            for (Column c : BbsInstance.getColumns()) {
                if (c.getId() != null && c.getId().equals(getIntent().getStringExtra("columnId"))) column = c;
            }
        }
        activityHelper.setText(R.id.column, column == null ? "" : "栏目：" + column.getName());
        activityHelper.setVisible(R.id.column, column != null);
        // Replies have no title field; only video mode shows the size label.
        activityHelper.setVisible(R.id.title, !reply);
        activityHelper.setVisible(R.id.video_file, "video".equals(mode));
        if ("video".equals(mode)) {
            ((Button) findViewById(R.id.camera)).setText("拍摄视频");
            ((Button) findViewById(R.id.album)).setText("选择视频");
        }
        if (reply) ((Button) findViewById(R.id.button_submit)).setText("回复");
        // The camera needs camera and storage permissions; the album needs storage only.
        activityHelper.setOnClickHandler(R.id.camera, v -> PermissionUtil.getInstance().checkPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "相机相册存储权限使用说明：用于拍照、录制视频发布图片视频帖子等场景", cameraResult));
        activityHelper.setOnClickHandler(R.id.album, v -> PermissionUtil.getInstance().checkPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                "相机相册存储权限使用说明：用于拍照、录制视频发布图片视频帖子等场景", albumResult));
        activityHelper.setOnClickHandler(R.id.button_submit, v -> submit());
    }

    /**
     * With 8 pictures, 8 < 9 passes and full is false; with 9 the assertion fails and full is
     * true. Video mode is never full, so a new video replaces the old one.
     */
    private boolean full() {
        return !"video".equals(mode) && !Assert.assertTrue(this, pictures.size() < MAX_PICTURES, "最多只能添加" + MAX_PICTURES + "张图片");
    }

    private final PermissionUtil.IPermissionsResult cameraResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            if (full()) return;
            if ("video".equals(mode)) {
                // A video capture returns its uri in the result intent.
                int code = setActivityResultListener((requestCode, resultCode, data) -> picked(resultCode, data == null ? null : data.getData()));
                startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), code);
            } else {
                // Each photo is written to the same topic_camera.jpg; picked re-saves it under its
                // own numbered file, so earlier shots are kept.
                cameraUri = ImageTools.createImageFile(ReplyActivity.this, "topic_camera.jpg");
                // The intent data is ignored here, and cameraUri is read instead.
                int code = setActivityResultListener((requestCode, resultCode, data) -> picked(resultCode, cameraUri));
                IntentUtils.startCamera(ReplyActivity.this, cameraUri, code);
            }
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(ReplyActivity.this, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };

    private final PermissionUtil.IPermissionsResult albumResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            if (full()) return;
            int code = setActivityResultListener((requestCode, resultCode, data) -> picked(resultCode, data == null ? null : data.getData()));
            if ("video".equals(mode)) IntentUtils.startVideoPicker(ReplyActivity.this, code);
            else IntentUtils.startImagePicker(ReplyActivity.this, code);
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(ReplyActivity.this, "您未授权访问相册!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Keeps a picked or shot picture (scaled to at most 1200 px wide, shown in the row) or video.
     */
    private void picked(int resultCode, Uri uri) {
        // A cancelled pick or a result without a uri leaves the form unchanged.
        if (resultCode != RESULT_OK || uri == null) return;
        try {
            if ("video".equals(mode)) {
                // The chosen video is copied into the cache so the upload can send it as a File.
                video = FileUtils.getExternalCacheDir("/csv/topic_video.mp4");
                video.getParentFile().mkdirs();
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(video)) {
                    IOUtils.copy(in, out);
                }
                // May be null, in which case no videoImg is sent.
                videoImage = frame(video);
                // Integer division: 2,560,000 bytes shows as 2500KB.
                activityHelper.setText(R.id.video_file, "视频：" + video.length() / 1024 + "KB");
                return;
            }
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            // The height keeps the aspect ratio: 3000×2000 becomes 1200×(1200×2000/3000) =
            // 1200×800.
            if (bitmap.getWidth() > 1200) {
                bitmap = ImageTools.zoomBitmap(bitmap, 1200, 1200 * bitmap.getHeight() / bitmap.getWidth());
            }
            // Named by the current count: the first picture is topic0.jpg, the second topic1.jpg.
            File file = FileUtils.getExternalCacheDir("/csv/topic" + pictures.size() + ".jpg");
            ImageTools.savePhoto(bitmap, file);
            // Added only after a successful save, so a failed save leaves pictures unchanged.
            pictures.add(file);
            int size = (int) (80 * getResources().getDisplayMetrics().density);
            ImageView view = new ImageView(this);
            view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(4, 4, 4, 4);
            view.setImageBitmap(bitmap);
            ((ViewGroup) findViewById(R.id.pictures)).addView(view);
        } catch (Exception e) {
            // Any failure while copying, decoding or saving is passed to ExceptionHandler, and the
            // form stays as it was.
            ExceptionHandler.handle(this, e);
        }
    }

    /**
     * A frame of the video as the cover picture, or null when none can be read.
     */
    private File frame(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            // getFrameAtTime takes microseconds, so this asks for the frame one second in.
            Bitmap bitmap = retriever.getFrameAtTime(1000000);
            if (bitmap == null) return null;
            File file = FileUtils.getExternalCacheDir("/csv/topic_video.jpg");
            ImageTools.savePhoto(bitmap, file);
            return file;
        } catch (Exception e) {
            Log.error(e);
            return null;
        } finally {
            // release runs whether or not a frame was taken; an error while releasing is only
            // logged.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    private void submit() {
        boolean reply = "reply".equals(mode);
        String title = activityHelper.getValue(R.id.title);
        String content = activityHelper.getValue(R.id.content);
        // The title is trimmed only for this check, so a title of spaces alone is rejected, but
        // the untrimmed text is what gets sent.
        if (!reply && !Assert.notNull(this, StringUtils.trim(title), "请填写标题")) return;
        // A video is required only in video mode; pictures are always optional.
        if ("video".equals(mode) && !Assert.assertTrue(this, video != null, "请选择视频")) return;
        if (!Assert.notNull(this, StringUtils.trim(content), "请填写内容")) return;

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_topic_submit), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        // The action defaults to addcard when the intent has none.
        task.addParam("action", StringUtils.defaultIfEmpty(getIntent().getStringExtra("action"), "addcard"));
        if (reply) {
            task.addParam("cardId", getIntent().getStringExtra("cardId"));
        } else {
            task.addParam("columnId", getIntent().getStringExtra("columnId"));
            task.addParam("title", title);
        }
        task.addParam("content", content);
        // With three pictures this sends photo1, photo2 and photo3, plus num = 3.
        for (int i = 0; i < pictures.size(); i++) {
            task.addParam("photo" + (i + 1), pictures.get(i));
        }
        task.addParam("num", pictures.size());
        // The video and its cover are sent only when they exist.
        if (video != null) task.addParam("video", video);
        if (videoImage != null) task.addParam("videoImg", videoImage);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                loadingDialog.dismiss();
                Map<String, Object> tag = JsonParser.toObject((JSONObject) data, "s2m", "body", "tag");
                // Only a tag of type "success" counts; anything else re-enables the button so the
                // user can retry.
                if (tag == null || !"success".equals(tag.get("type"))) {
                    findViewById(R.id.button_submit).setEnabled(true);
                    Toast.makeText(ReplyActivity.this, "提交失败:" + (tag != null ? tag.get("value") : ""), Toast.LENGTH_SHORT).show();
                    return;
                }
                // RESULT_OK is set before either closing path, so the caller gets it whether the
                // screen closes from the dialog or straight away.
                setResult(RESULT_OK);
                // The review dialog cannot be cancelled, so the screen closes only through its
                // button.
                if ("0".equals(tag.get("isShow"))) {
                    new AlertDialog.Builder(ReplyActivity.this).setTitle("提示")
                            .setMessage("发布成功，帖子须经工作人员审核后方可显示。")
                            .setCancelable(false)
                            .setPositiveButton("确定", (dialog, which) -> finish()).show();
                } else {
                    // The server's message is shown when present; otherwise a default that depends
                    // on the mode.
                    Toast.makeText(ReplyActivity.this, StringUtils.defaultIfEmpty((String) tag.get("value"), reply ? "回复成功" : "发布成功"), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void executeFailure(Object errors) {
                loadingDialog.dismiss();
                findViewById(R.id.button_submit).setEnabled(true);
                Toast.makeText(ReplyActivity.this, "提交失败，请稍候再试", Toast.LENGTH_SHORT).show();
            }
        });
        // The dialog is shown and the button disabled before the task starts, so repeated taps
        // cannot send the post twice.
        if (loadingDialog == null) loadingDialog = LoadingDialog.newInstance(this);
        loadingDialog.show();
        findViewById(R.id.button_submit).setEnabled(false);
        // The thread pool executor is used so this upload does not queue behind other AsyncTasks
        // on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
