/*
 * Runs one camera-and-recorder session. The SurfaceHolder callback opens the back camera for
 * preview once the surface exists, the record button toggles between start and stop, and a
 * one-second main-thread tick counts up to the limit. start unlocks the preview camera and hands
 * it to a MediaRecorder that writes the chosen file; stop ends recording and returns the file,
 * while releaseRecorder and closeCamera undo the steps in reverse. A non-null recorder means a
 * recording is in progress, and the button, stop and closeCamera all test this. onPause and
 * surfaceDestroyed close everything and drop any half-made clip.
 */
package works.tonny.mobile.demo6.camera;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;

import org.apache.commons.lang3.math.NumberUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.DateUtils;
import works.tonny.mobile.demo6.R;

/**
 * Records a video with the back camera into the path in the MediaStore.EXTRA_OUTPUT extra (default:
 * a new VID_&lt;time&gt;.mp4 in the app's Movies folder) for at most MediaStore.EXTRA_DURATION_LIMIT
 * seconds (a String or an int; default 60). Stopping, or reaching the limit, returns RESULT_OK with
 * the file's path as the result's data Uri; leaving returns RESULT_CANCELED.
 */
public class VideoRecordActivity extends AbstractActivity implements SurfaceHolder.Callback {

    private static final int DEFAULT_LIMIT = 60;
    /**
     * Bound to the main looper, so tick runs on the UI thread and may update views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SurfaceHolder holder;
    private Camera camera;
    private MediaRecorder recorder;
    private File file;
    private Button button;
    private int limit;
    /**
     * Elapsed whole seconds of the current recording; releaseRecorder resets it to 0.
     */
    private int seconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Runs once per second after a successful start. With limit 60, the 60th run reaches
            // the limit and calls stop about a minute in.
            seconds++;
            showTime();
            // The recorder's max-duration info can also call stop; stop's recorder null check
            // turns whichever call comes second into a no-op.
            if (seconds >= limit) stop();
            else handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void create() {
        setContentView(R.layout.activity_video_record);
        getActionBarWrapper().setTitle("录制视频").setDisplayHomeAsUpEnabled(true);
        // getExtras is null when the Intent carries no extras at all, so it is checked before get.
        Object max = getIntent().getExtras() == null ? null : getIntent().getExtras().get(MediaStore.EXTRA_DURATION_LIMIT);
        // String.valueOf lets both "30" and 30 parse to 30; a missing extra becomes the text
        // "null", which toInt rejects, giving 60.
        limit = NumberUtils.toInt(String.valueOf(max), DEFAULT_LIMIT);
        // Zero or a negative value also falls back to 60.
        if (limit <= 0) limit = DEFAULT_LIMIT;
        String output = getIntent().getStringExtra(MediaStore.EXTRA_OUTPUT);
        File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        // A given output path is used as it is; otherwise the file name carries the current time
        // under the app's external Movies folder.
        file = output != null ? new File(output) : new File(dir, "VID_" + DateUtils.toString("yyyyMMdd_HHmmss") + ".mp4");
        // mkdirs returns false without failing when the folder already exists.
        file.getParentFile().mkdirs();
        button = findViewById(R.id.button_record);
        // A null recorder means idle, so the same button starts and stops.
        button.setOnClickListener(v -> {
            if (recorder == null) start();
            else stop();
        });
        holder = ((SurfaceView) findViewById(R.id.surface_view)).getHolder();
        // The camera is opened only once the surface exists, in surfaceCreated; create itself
        // opens nothing.
        holder.addCallback(this);
        // Shows the zero counter against the limit, e.g. "00:00 / 01:00" for 60 seconds.
        showTime();
    }

    private void showTime() {
        // Minutes and seconds come from division and remainder: seconds 75 with limit 90 gives
        // "01:15 / 01:30".
        activityHelper.setText(R.id.record_time, String.format("%02d:%02d / %02d:%02d",
                seconds / 60, seconds % 60, limit / 60, limit % 60));
    }

    private boolean openCamera() {
        // start calls this as well, so a camera already opened by surfaceCreated is reused rather
        // than opened twice.
        if (camera != null) return true;
        try {
            camera = Camera.open();
            // Rotates the preview by 90 degrees, the same turn that setOrientationHint writes into
            // the file in start.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            return true;
        } catch (Exception e) {
            Log.error(e);
            // Releases a half-opened camera so that a later attempt can call Camera.open again.
            closeCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void start() {
        if (!openCamera()) return;
        try {
            // MediaRecorder can only use the camera after the app unlocks it; releaseRecorder
            // locks it back for preview.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // Sources must be set before the output format and encoders after it; MediaRecorder
            // throws IllegalStateException for another order.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoSize(640, 480);
            // 2000000 bits per second, i.e. 2 Mbit/s.
            recorder.setVideoEncodingBitRate(2000000);
            recorder.setOrientationHint(90);
            // Converts seconds to milliseconds, e.g. 60 gives 60000; reaching it fires
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, a second way to reach stop besides tick.
            recorder.setMaxDuration(limit * 1000);
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop();
            });
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.setPreviewDisplay(holder.getSurface());
            // prepare must follow every setter and come before start; any failure in the chain
            // lands in the catch, which releases the recorder and locks the camera again.
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.error(e);
            releaseRecorder();
            Toast.makeText(this, "无法开始录制", Toast.LENGTH_SHORT).show();
            return;
        }
        // Counting starts only after recorder.start succeeded, so a failed start never leaves tick
        // running.
        seconds = 0;
        showTime();
        button.setText("停止录制");
        handler.postDelayed(tick, 1000);
    }

    private void stop() {
        if (recorder == null) return;
        // The pending tick is removed first so it cannot call stop again after the recorder is
        // gone.
        handler.removeCallbacks(tick);
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws RuntimeException when no valid data was captured, for
            // example when stopped right after starting.
            recorder.stop();
        } catch (RuntimeException e) {
            // No data was recorded (stopped at once).
            Log.error(e);
            recorded = false;
        }
        // The recorder is released on both paths before the result is decided.
        releaseRecorder();
        if (!recorded) {
            // The file holds no usable clip, so it is deleted and the screen stays open for
            // another try.
            file.delete();
            Toast.makeText(this, "录制时间太短，请重新录制", Toast.LENGTH_SHORT).show();
            return;
        }
        Log.info(file + " " + file.length());
        // Uri.parse on a plain absolute path gives a Uri with no scheme whose path is the file's
        // path.
        setResult(RESULT_OK, new Intent().setData(Uri.parse(file.getAbsolutePath())));
        finish();
    }

    private void releaseRecorder() {
        if (recorder != null) {
            // reset returns the recorder to idle before release; setting it to null is what marks
            // recording as over for every check.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
        // Takes back the camera that start unlocked for the recorder.
        if (camera != null) camera.lock();
        // Resetting the counter and button here means every end of a recording, whether it
        // succeeds, is too short or fails to start, returns the screen to idle.
        seconds = 0;
        showTime();
        button.setText("开始录制");
    }

    private void closeCamera() {
        if (recorder != null) {
            // Leaving in the middle drops the unfinished clip.
            handler.removeCallbacks(tick);
            releaseRecorder();
            file.delete();
        }
        if (camera != null) {
            // Preview stops before release; setting camera to null lets openCamera open a fresh
            // one later.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause so other apps can open it, and a recording in
        // progress is discarded.
        closeCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Opening here ensures setPreviewDisplay receives a surface that already exists.
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Also reached when the surface goes away after a pause; the null checks in closeCamera
        // make the second call do nothing.
        closeCamera();
    }
}
