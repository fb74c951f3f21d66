/*
 * Records a birth video, makes the user watch it back, then uploads it with a preview frame. A
 * permission check in create leads through permissionsResult to recordVideo, whose result callback
 * stores the video's uri and path and switches the screen into replay mode. The replay result
 * decides whether the submit button appears. Submit then runs compress, which grabs a frame with
 * ffmpeg and hands off to submit for a background POST. process and waiting switch the same five
 * controls between a busy state and a ready-to-submit state, and every failure path ends in
 * waiting.
 */
package works.tonny.mobile.demo6.breed;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ProgressListener;
import works.tonny.mobile.common.listener.ActivityResultListener;
import works.tonny.mobile.common.utils.DateUtils;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.camera.VideoRecordActivity;
import works.tonny.mobile.demo6.video.VideoPlayHtmlActivity;
import works.tonny.mobile.ffmpeg.FFmpegProgressListener;
import works.tonny.mobile.ffmpeg.FFmpegUtil;
import works.tonny.mobile.utils.PermissionUtil;

public class XiaoquanAddVideoActivity extends AbstractActivity {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_pei_quanxx_add_video);
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true)
                .setTitle("小犬出生视频上传");
        try {
            // The check runs on every open, so when permissionsResult.passPermissions is called
            // the recorder starts without a button press; an exception here is only logged and the
            // rest of the screen is still set up.
            PermissionUtil.getInstance().checkPermissions(this, new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    "相机权限使用说明：用于拍摄录制小犬出生视频", permissionsResult);
        } catch (Exception e) {
            e.printStackTrace();
            Log.error(e);
        }
        // The proof number passed in by the previous screen; it is sent unchanged as the provenum
        // upload parameter.
        provenum = getIntent().getStringExtra("provenum");
        progressBar = findViewById(R.id.progress_bar);
        buttonSubmit = findViewById(R.id.button_submit);
        textTip2 = findViewById(R.id.text_tip2);
        buttonRecord = findViewById(R.id.button_record);
        buttonReplay = findViewById(R.id.button_replay);
        textTip = findViewById(R.id.text_tip);

        buttonSubmit.setOnClickListener(view -> {
            // uri is set only by a successful recording, so with no recording yet the press goes
            // back through the permission check towards the recorder instead of uploading.
            if (this.uri == null) {
                try {
                    PermissionUtil.getInstance().checkPermissions(this, new String[]{
                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            "相机权限使用说明：用于拍摄录制小犬出生视频", permissionsResult);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.error(e);
                }
                return;
            }
            try {
                compress();
            } catch (Exception e) {
                e.printStackTrace();
                Log.error(e);
            }
        });

        // videoPath is read when the button is pressed, not when the listener is set, so the
        // player always gets the path of the latest recording.
        buttonReplay.setOnClickListener(v -> IntentUtils.startActivityForResult(XiaoquanAddVideoActivity.this,
                VideoPlayHtmlActivity.class, new ActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The player's result picks one of three layouts: finished playback shows
                        // submit and record, failed playback hides submit so the user must record
                        // again, and incomplete playback leaves only replay and its tip.
                        if (resultCode == Activity.RESULT_OK) {
                            buttonSubmit.setVisibility(View.VISIBLE);
                            buttonRecord.setVisibility(View.VISIBLE);
                            textTip2.setVisibility(View.VISIBLE);
                            buttonReplay.setVisibility(View.GONE);
                            textTip.setVisibility(View.GONE);
                        }
                        if (resultCode == Activity.RESULT_CANCELED) {
                            Toast.makeText(XiaoquanAddVideoActivity.this, "视频不能正常播放，请重新拍摄", Toast.LENGTH_LONG).show();
                            buttonSubmit.setVisibility(View.GONE);
                            buttonRecord.setVisibility(View.VISIBLE);
                            textTip2.setVisibility(View.VISIBLE);
                            buttonReplay.setVisibility(View.GONE);
                            textTip.setVisibility(View.GONE);
                        }
                        if (resultCode == Activity.RESULT_FIRST_USER) {
                            Toast.makeText(XiaoquanAddVideoActivity.this, "请完整播放视频后继续", Toast.LENGTH_LONG).show();
                            buttonSubmit.setVisibility(View.GONE);
                            buttonRecord.setVisibility(View.GONE);
                            textTip2.setVisibility(View.GONE);
                            buttonReplay.setVisibility(View.VISIBLE);
                            textTip.setVisibility(View.VISIBLE);
                        }
                    }
                }, "video", videoPath));

        // Recording again takes the same permission path as on open; a new successful recording
        // replaces uri and videoPath.
        buttonRecord.setOnClickListener(view -> {
                    PermissionUtil.getInstance().checkPermissions(this, new String[]{
                            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            "相机权限使用说明：用于拍摄录制小犬出生视频", permissionsResult);
                }
        );
    }

    /**
     * Shows the busy state before anything else; every attempt targets the same preview file name
     * in the external cache.
     */
    private void compress() {
        process("准备中");
        Log.info("准备中");
        try {

            previewImage = FileUtils.getExternalCacheDir("/images/videoImage.jpg");
            Log.info("{0} {1} {2}", this.file.getAbsolutePath(), this.file.getParentFile().exists(), this.file.exists());
            Log.info("生成有预览文件");
            Log.info("ReplyActivity使用ffmpeg截图");
            // Captures one frame into the shared cache file; the upload starts only from
            // onFinished, and an ffmpeg error shows a toast and brings the controls back.
            FFmpegUtil.captureImage(videoPath, previewImage.getAbsolutePath(), 1, new FFmpegProgressListener() {
                @Override
                public void onFinished(Object data) {
                    submit(videoPath);
                }

                @Override
                public void onError(String message) {
                    Log.error(message);
                    Toast.makeText(XiaoquanAddVideoActivity.this, message, Toast.LENGTH_LONG).show();
                    waiting();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.error(e);
            // If setup throws before ffmpeg is started, the upload still goes ahead without
            // waiting for a frame.
            submit(videoPath);
        }
    }

    /**
     * Prepares a timestamped file name and a media-store entry, then opens the recorder with a
     * callback that stores its result.
     */
    private void recordVideo() {
        try {
            {

                File dir = getExternalFilesDir("/");
                // The name is VID_ followed by a yyyyMMdd_HHmmss timestamp and .mp4; this file is
                // used for its name here and for logging in compress.
                this.file = new File(dir, "VID_" + DateUtils.toString("yyyyMMdd_HHmmss") + ".mp4");

                // A Pictures folder directly under external storage, created with a single mkdir
                // when missing; its path only feeds the DATA column below API 29.
                File file = new File(Environment.getExternalStorageDirectory(), "Pictures");
                if (!file.exists()) {
                    file.mkdir();
                }
                String path = file.getAbsolutePath() + "/" + this.file.getName();

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.file.getName());
                // RELATIVE_PATH is used from API 29 on and DATA with an absolute path below it;
                // the insert result is not kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Video");
                } else {
                    values.put(MediaStore.MediaColumns.DATA, path);
                }
                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                ContentResolver resolver = getContentResolver();
                resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            // status is looked up here, so process and submit, which are reachable only after a
            // recording has set uri, can use it.
            videoFile = findViewById(R.id.video_file);
            status = findViewById(R.id.action_success);

            ActivityResultListener callback = new ActivityResultListener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {

                    // RESULT_OK switches to replay mode so the user must watch before submitting;
                    // any other result closes this screen.
                    if (resultCode == Activity.RESULT_OK) {
                        buttonSubmit.setVisibility(View.GONE);
                        buttonRecord.setVisibility(View.GONE);
                        textTip2.setVisibility(View.GONE);
                        buttonReplay.setVisibility(View.VISIBLE);
                        textTip.setVisibility(View.VISIBLE);
                        Log.info(data.getData());
                        // uri and videoPath both come from the returned data; videoPath is the
                        // uri's string form and later feeds the player, ffmpeg and the upload.
                        uri = data.getData();
                        videoPath = data.getData().toString();
                        File file = new File(videoPath);
                        Log.info(videoPath + " " + file.length());
                        videoFile.setText(file.getName());
                    } else {
                        XiaoquanAddVideoActivity.this.finish();
                    }
                }
            };

            // Key and value pairs passed as extras: the recording limit extra is set to "30".
            String[] keyValues = new String[]{MediaStore.EXTRA_DURATION_LIMIT, "30"};
            IntentUtils.startActivityForResult(this, VideoRecordActivity.class, callback, keyValues);

        } catch (Exception e) {
            e.printStackTrace();
            Log.error(e);
        }
    }

    private String provenum;
    private TextView videoFile;
    /**
     * Shared by compress, which points ffmpeg's frame output at it, and submit, which uploads it
     * as videoImg.
     */
    private File previewImage;
    Button buttonSubmit;
    Button buttonReplay;
    Button buttonRecord;
    private ProgressBar progressBar;
    private File file;
    private Uri uri;
    private String videoPath;
    TextView textTip;
    TextView textTip2;

    /**
     * Busy state: blocks taps on submit, shows the given text in status and hides every control.
     */
    void process(String text) {
        buttonSubmit.setClickable(false);
        status.setText(text);
        buttonSubmit.setVisibility(View.GONE);
        buttonRecord.setVisibility(View.GONE);
        textTip2.setVisibility(View.GONE);
        buttonReplay.setVisibility(View.GONE);
        textTip.setVisibility(View.GONE);
    }

    private TextView status;

    /**
     * Ready state with submit and record shown and replay hidden; every failure path calls it so
     * the user can retry or re-record.
     */
    public void waiting() {
        buttonSubmit.setClickable(true);
        buttonSubmit.setVisibility(View.VISIBLE);
        buttonRecord.setVisibility(View.VISIBLE);
        textTip2.setVisibility(View.VISIBLE);
        buttonReplay.setVisibility(View.GONE);
        textTip.setVisibility(View.GONE);
    }

    /**
     * Starts the upload in the background and returns at once; the outcome arrives later in the
     * RequestProcess callbacks.
     */
    private boolean submit(String path) {
        process("上传中");

        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_breed_peiquanzmadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "proveVideo");
        requestTask.addParam("provenum", provenum);
        File file = new File(path);
        requestTask.addParam("videofile", file);
        requestTask.addParam("videoImg", previewImage);
        // birthVideoNum is taken straight from this screen's intent extras.
        requestTask.addParam("birthVideoNum", getIntent().getStringExtra("birthVideoNum"));
        Log.info(file + " : " + file.length());

        requestTask.setProgressListener(new ProgressListener() {
            // Highest percentage already posted; it starts below 0 so the first report always gets
            // through.
            int last = -1;

            @Override
            public void onProgress(File file, long length, long transfered, boolean isSend) {

                // Whole-number percentage, e.g. 500 of 2000 bytes gives 50000 / 2000 = 25; the
                // division is done in long arithmetic first, so ceil receives an exact integer.
                int progress = (int) Math.ceil(transfered * 100 / length);
                // Only increases are posted to the UI thread, so at most one post goes out per
                // percentage point.
                if (progress > last) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                    last = progress;
                }
            }
        });

        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void executeFailure(int responseCode) {
                super.executeFailure(responseCode);
                waiting();
            }

            @Override
            public void executeFailure(Object errmsg) {
                super.executeFailure(errmsg);
                waiting();
            }

            @Override
            public void execute(Object data) {
                super.execute(data);
                // Submit is re-enabled before the reply is parsed, so either outcome leaves the
                // button usable again.
                buttonSubmit.setClickable(true);

                JSONObject json = (JSONObject) data;
                // The reply is read at s2m.body.tag, and only a type of "success" counts as
                // accepted.
                Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                if (tag != null && "success".equals(tag.get("type"))) {
                    buttonSubmit.setVisibility(View.GONE);
                    activityHelper.setVisible(R.id.action_success, true);
                    process("上传成功!");
                    // On success the screen closes right after the status text is set.
                    finish();
                } else {
                    // On rejection the server's tag value is shown as a toast and the controls
                    // return to the ready state.
                    Toast.makeText(XiaoquanAddVideoActivity.this, (String) (tag == null ? null : tag.get("value")), Toast.LENGTH_SHORT).show();
                    waiting();
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    /**
     * Shared by every permission check on this screen: a grant starts recording, and a refusal
     * only shows a toast and leaves the screen as it is.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            recordVideo();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(XiaoquanAddVideoActivity.this, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };

}
