/*
 * Records a breeding video, makes the user replay it, then uploads it with a preview frame and the
 * mating details to open a payment. On start, create() asks for camera, audio and storage
 * permission. Once permission is granted, recordVideo() launches the recorder, and its result
 * stores uri and videoPath and shows only the replay button. A full replay reveals the submit
 * button, whose click runs compress(), which grabs a frame into previewImage and then calls
 * submit() to post everything. process() and waiting() switch the same set of buttons between a
 * busy state and a ready state.
 */
package works.tonny.mobile.demo6.breed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import works.tonny.mobile.demo6.pay.PayDialog;
import works.tonny.mobile.demo6.video.VideoPlayHtmlActivity;
import works.tonny.mobile.ffmpeg.FFmpegProgressListener;
import works.tonny.mobile.ffmpeg.FFmpegUtil;
import works.tonny.mobile.utils.PermissionUtil;

public class PeiQuanxxAddVideoActivity extends AbstractActivity {

    /**
     * Set only from the recorder's result; the submit button checks whether it is null to choose
     * between uploading and asking to record.
     */
    private Uri uri;
    /**
     * Looked up in recordVideo(), not in create(), so process() and waiting() rely on a recording
     * having been requested first. compress() is only reached once uri is set, which happens after
     * that lookup.
     */
    private TextView status;
    private File file;
    private TextView videoFile;
    /**
     * The recorder's returned URI as a string; used as the replay extra and as the source path for
     * both the frame capture and the uploaded File.
     */
    private String videoPath;

    Button submitButton;

    private ProgressBar progressBar;

    /**
     * Frame written by compress(). submit() sends it as videoImg, which is why submit is only
     * called from the capture's finish callback.
     */
    private File previewImage;

    /**
     * These values come from the launching Intent in create() and are forwarded unchanged as form
     * parameters in submit(); id is sent under the name verifyNum.
     */
    private String datetimes;
    private String blood1;
    private String earid1;
    private String blood2;
    private String earid2;
    private String provenum;
    private String isProve;
    private String id;
    Button buttonRecord;
    TextView textTip2;
    Button buttonReplay;
    TextView textTip;


    /**
     * Shared by every permission request on this screen: a grant starts recording at once, a
     * refusal only shows a toast and leaves the buttons as they were.
     */
    PermissionUtil.IPermissionsResult permissionsResult = new PermissionUtil.IPermissionsResult() {
        @Override
        public void passPermissions() {
            recordVideo();
        }

        @Override
        public void forbidPermissions() {
            Toast.makeText(PeiQuanxxAddVideoActivity.this, "您未授权使用相机，无法继续!", Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system's answer to PermissionUtil so it can call permissionsResult for the
        // request it started.
        PermissionUtil.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void create() {
        setContentView(R.layout.activity_pei_quanxx_add_video);
        // 显示返回图标
        getActionBarWrapper().setDisplayHomeAsUpEnabled(true).setTitle("配犬视频上传");


        // Because permission is asked for on entry, the recorder opens without a button press
        // whenever permission is already held or is granted here.
        PermissionUtil.getInstance().checkPermissions(this, new String[] {
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, "相机权限使用说明：用于拍摄录制配犬视频",
                permissionsResult);

        datetimes = getIntent().getStringExtra("Datetimes");
        blood1 = getIntent().getStringExtra("blood1");
        earid1 = getIntent().getStringExtra("earid1");
        blood2 = getIntent().getStringExtra("blood2");
        earid2 = getIntent().getStringExtra("earid2");
        provenum = getIntent().getStringExtra("provenum");
        isProve = getIntent().getStringExtra("isProve");
        id = getIntent().getStringExtra("id");

        progressBar = findViewById(R.id.progress_bar);

        submitButton = findViewById(R.id.button_submit);

        // 录制视频
        buttonRecord = findViewById(R.id.button_record);

        textTip2 = findViewById(R.id.text_tip2);

        buttonReplay = findViewById(R.id.button_replay);

        textTip = findViewById(R.id.text_tip);

        // Before any recording uri is null, so the button re-runs the permission check, which
        // leads to recordVideo(). After a recording it starts the capture-then-upload chain.
        submitButton.setOnClickListener(view -> {
            if (uri != null) {
                compress();
            } else {
                try {
                    PermissionUtil.getInstance().checkPermissions(this, new String[] {
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, "相机权限使用说明：用于拍摄录制配犬视频",
                            permissionsResult);
                } catch (Exception e) {
                    Log.error(e);
                }
            }
        });

        // Opens the player with the extras video=videoPath. RESULT_OK means the video was watched
        // through, so submit and re-record are shown. RESULT_CANCELED reports that the video
        // cannot play and hides submit, leaving only re-recording. RESULT_FIRST_USER asks for a
        // full playback and keeps only replay visible. Any other code leaves the views unchanged.
        buttonReplay.setOnClickListener(view -> {
            IntentUtils.startActivityForResult(PeiQuanxxAddVideoActivity.this, VideoPlayHtmlActivity.class, new ActivityResultListener() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                submitButton.setVisibility(View.VISIBLE);
                                buttonRecord.setVisibility(View.VISIBLE);
                                textTip2.setVisibility(View.VISIBLE);
                                buttonReplay.setVisibility(View.GONE);
                                textTip.setVisibility(View.GONE);
                            }
                            if (resultCode == Activity.RESULT_CANCELED) {
                                Toast.makeText(PeiQuanxxAddVideoActivity.this, "视频不能正常播放，请重新拍摄", Toast.LENGTH_LONG).show();
                                submitButton.setVisibility(View.GONE);
                                buttonRecord.setVisibility(View.VISIBLE);
                                textTip2.setVisibility(View.VISIBLE);
                                buttonReplay.setVisibility(View.GONE);
                                textTip.setVisibility(View.GONE);
                            }
                            if (resultCode == Activity.RESULT_FIRST_USER) {
                                Toast.makeText(PeiQuanxxAddVideoActivity.this, "请完整播放视频后继续", Toast.LENGTH_LONG).show();
                                submitButton.setVisibility(View.GONE);
                                buttonRecord.setVisibility(View.GONE);
                                textTip2.setVisibility(View.GONE);
                                buttonReplay.setVisibility(View.VISIBLE);
                                textTip.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    new String[]{
                            "video",
                            videoPath});
        });

        // Re-recording goes through the same permission path; a new result replaces uri and
        // videoPath and hides submit again until another full replay.
        buttonRecord.setOnClickListener(view -> {
            PermissionUtil.getInstance().checkPermissions(this, new String[] {
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, "相机权限使用说明：用于拍摄录制配犬视频",
                    permissionsResult);
        });
    }

    /**
     * The video file is handed to submit() as recorded; the only ffmpeg work here is capturing one
     * frame for the preview.
     */
    private void compress() {
        // Built before the capture so the callback uploads this same File.
        File video = new File(videoPath);

        process("准备中");

        Log.info("准备中");
        // The same relative name is used on every call, so a new capture takes the place of the
        // previous preview.
        previewImage = FileUtils.getExternalCacheDir("/images/videoImage.jpg");
        Log.info("ReplyActivity使用ffmpeg截图");
        // 截取预览图后再上传视频
        FFmpegUtil.captureImage(videoPath, previewImage.getAbsolutePath(), 1f, new FFmpegProgressListener() {
            @Override
            public void onFinished(Object result) {
                // The upload starts only after the frame is written, so videoImg refers to a
                // finished image.
                submit(video);
            }

            @Override
            public void onError(String message) {
                // When the capture fails nothing is uploaded; the message is logged and shown to
                // the user.
                Log.error(message);
                Toast.makeText(PeiQuanxxAddVideoActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Busy state: disables and hides submit and hides the record and replay controls with their
     * tips, so no second request or recording can start while the message is shown in status.
     */
    void process(String message) {
        submitButton.setClickable(false);
        status.setText(message);
        submitButton.setVisibility(View.GONE);

        buttonRecord.setVisibility(View.GONE);
        textTip2.setVisibility(View.GONE);
        buttonReplay.setVisibility(View.GONE);
        textTip.setVisibility(View.GONE);
    }

    /**
     * Ready state after a failed upload: submit becomes clickable and visible again alongside
     * record, replay stays hidden, and status is hidden.
     */
    public void waiting(){
        submitButton.setClickable(true);
        submitButton.setVisibility(View.VISIBLE);
        status.setVisibility(View.GONE);

        buttonRecord.setVisibility(View.VISIBLE);
        textTip2.setVisibility(View.VISIBLE);
        buttonReplay.setVisibility(View.GONE);
        textTip.setVisibility(View.GONE);
    }

    /**
     * Launches VideoRecordActivity with MediaStore.EXTRA_DURATION_LIMIT set to "60", a limit that
     * constant expresses in seconds. The recorded video's location comes back as the result's data
     * URI.
     */
    private void recordVideo() {
        File dir = getExternalFilesDir("/");
        file = new File(dir, "VID_" + DateUtils.toString("yyyyMMdd_HHmmss") + ".mp4");
        videoFile = findViewById(R.id.video_file);
        status = findViewById(R.id.action_success);
        ActivityResultListener resultListener = new ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Backing out of the recorder, or any other non-OK result, closes this whole
                // screen instead of returning to the buttons.
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                    return;
                }

                // After a recording only replay is offered; submit stays hidden until a full
                // playback returns RESULT_OK.
                submitButton.setVisibility(View.GONE);

                buttonRecord.setVisibility(View.GONE);
                textTip2.setVisibility(View.GONE);
                buttonReplay.setVisibility(View.VISIBLE);
                textTip.setVisibility(View.VISIBLE);

                Log.info(data.getData());
                uri = data.getData();
                // The URI string is then treated as a file path: its length is logged and its last
                // path segment is shown in videoFile.
                videoPath = data.getData().toString();

                // 打印文件大小
                File file = new File(videoPath);
                Log.info(videoPath + " " + file.length());
                videoFile.setText(file.getName());
            }
        };

        String[] extras = new String[] {
                MediaStore.EXTRA_DURATION_LIMIT, "60"
        };
        IntentUtils.startActivityForResult(this, VideoRecordActivity.class, resultListener, extras);
    }

    /**
     * Posts the mating details with the video and preview image attached as File parameters. The
     * method always returns false; the real outcome arrives through the request callbacks below.
     */
    private boolean submit(File video) {

        process("上传中");

        RequestTask httpTask = new RequestTask(CSVApplication.getUrl(R.string.url_breed_peiquanzmadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);

        httpTask.addParam("action", "provenumApplyAndInfo");
        httpTask.addParam("provenum", provenum);
        httpTask.addParam("isProve", isProve);
        httpTask.addParam("Datetimes", datetimes);
        httpTask.addParam("blood1", blood1);
        httpTask.addParam("earid1", earid1);
        httpTask.addParam("blood2", blood2);
        httpTask.addParam("earid2", earid2);
        httpTask.addParam("videofile", video);
        httpTask.addParam("videoImg", previewImage);
        httpTask.addParam("verifyNum", id);

        httpTask.setProgressListener(new ProgressListener() {
            // Highest percentage already posted. It starts at -1 so the first callback, even at 0,
            // updates the bar.
            int last = -1;

            @Override
            public void onProgress(File file, long total, long uploaded, boolean done) {
                // A whole-number percentage from long arithmetic: 1,500 of 6,000 bytes gives
                // 150000 / 6000 = 25. Callbacks that do not raise it are dropped, so the bar gets
                // at most one update per percent, each posted through runOnUiThread so the view is
                // changed on the main thread.
                final int progress = (int) Math.ceil(uploaded * 100 / total);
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

        // Both failure variants restore the ready state so the user can submit again.
        httpTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void executeFailure(int responseCode) {
                super.executeFailure(responseCode);
                waiting();
            }

            @Override
            public void executeFailure(Object response) {
                super.executeFailure(response);
                waiting();
            }

            @Override
            public void execute(Object response) {
                super.execute(response);
                JSONObject json = (JSONObject)response;

                // Two reply shapes are handled. data.item means an order was created and payment
                // must follow; otherwise s2m.body.tag reports either plain success or an error
                // message.
                submitButton.setClickable(true);
                if(JsonParser.toObject(json, "data", "item") != null){
                    Toast.makeText(PeiQuanxxAddVideoActivity.this, "提交成功，请尽快完成支付.", Toast.LENGTH_SHORT).show();
                    Map<String, Object> record = JsonParser.toObject(json, "data", "item");
                    String alipayId = (String)record.get("alipayId");
                    String catalogId = (String)record.get("catalogId");
                    String catalogName = (String)record.get("catalogName");
                    String balance = (String)record.get("balance");
                    String alipaynotify = (String)record.get("alipaynotify");
                    String wxpaynotify = (String)record.get("wxpaynotify");
                    String isaccount = (String)record.get("isaccount");
                    String actionType = (String)record.get("actionType");

                    process("上传成功!");

                    Log.info(record);
                    // balance fills both the balance argument and the following amount argument,
                    // and an isaccount value equal to "是" becomes the boolean flag.
                    new PayDialog(PeiQuanxxAddVideoActivity.this, catalogName, "commonpay", alipayId, catalogId, balance,
                            "", String.valueOf(balance), alipaynotify, wxpaynotify, "是".equals(isaccount), actionType).create();
                }else{
                    Map<String, Object> tag = JsonParser.toObject(json, "s2m", "body", "tag");
                    // A success tag without an order closes the screen. An error tag, or no tag at
                    // all, restores the ready state, and the tag's value is toasted when there is
                    // one.
                    if(tag != null && "success".equals(tag.get("type"))){
                        process("上传成功!");
                        finish();
                    }else{
                        waiting();
                        if (tag != null) {
                            Toast.makeText(PeiQuanxxAddVideoActivity.this, (String)tag.get("value"), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // Runs on the shared thread pool, so this upload does not wait behind other AsyncTasks
        // queued on the serial executor.
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }
}
