/*
 * On creation this test screen immediately posts a form to a breeding endpoint through
 * RequestTask. The form carries fixed field values, a video file and a cover image. Upload
 * percentages are logged, and the server's message is shown as a toast when the reply is not a
 * success. The watch method polls through a Handler to decide whether the compression listener is
 * still reporting progress, using the timestamp the listener records on each update.
 */
package works.tonny.mobile.demo6.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.ProgressListener;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.VideoUtils;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class TestVideoActivity extends AppCompatActivity {

    /**
     * watch reads this listener's last field, so both must refer to the same instance.
     */
    CompressProgressListener listener = new CompressProgressListener();

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * posted runnables run on that thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_video);

        upload();
    }

    void upload(){
        RequestTask requestTask = new RequestTask(CSVApplication.getUrl(R.string.url_breed_peiquanzmadd), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        requestTask.addParam("action", "provenumApplyAndInfo");
        requestTask.addParam("provenum", "CHH17580116");
        requestTask.addParam("isProve", "1");
        requestTask.addParam("Datetimes", "2022-04-26");
        requestTask.addParam("blood1", "CSZ300209");
        requestTask.addParam("earid1", "156100009769099");
        requestTask.addParam("blood2", "CSZW307942");
        requestTask.addParam("earid2", "156100009774235");

        File file = FileUtils.getExternalCacheDir("/DCIM/Camera/VID_20211030_182208.mp4");
        requestTask.addParam("videofile", (file));
        requestTask.addParam("videoImg", FileUtils.getExternalCacheDir("/csv/videoImage.jpg"));
        // File.length returns 0 when the file does not exist, so this log shows whether the video
        // was found.
        Log.info(file + " : " + file.length());
        requestTask.setProgressListener(new ProgressListener() {
            int last = -1;
            @Override
            public void onProgress(File file, long totalSize, long downloadedSize, boolean done) {
                // The multiplication and division are both on longs, so the result is already
                // truncated before ceil runs. For example, 511 of 2048 bytes logs 24.
                Log.info((int) Math.ceil(downloadedSize*100L / totalSize));
            }
        });

        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                super.execute(result);
                JSONObject json = (JSONObject) result;
                Map<String, ?> data = JsonParser.toObject(json, "s2m", "body", "tag");
                Log.info(json);
                // The toast appears when no map is found or when its type is anything other than
                // "success", and its text is the map's "value" entry.
                if(data == null || !"success".equals(data.get("type"))) {
                    Toast.makeText(TestVideoActivity.this, data == null ? null : (String) data.get("value"), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial default.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    // Polls every two seconds until the compression listener stops reporting progress.
    void watch() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs every 2000 ms but uses a 1900 ms threshold. An update 500 ms
                // before the check counts as ongoing and reschedules the poll. Because last starts
                // at 0, a check before any progress reports the work as finished.
                if(System.currentTimeMillis() - listener.last < 1900) {
                    Log.info("没结束");
                    watch();
                } else {
                    Log.info("结束了");
                }
            }
        }, 1000*2);
    }

    class CompressProgressListener implements VideoUtils.VideoCompressProgressListener {

        private long last;

        @Override
        public void onProgress(float v) {
            // This timestamp is the only state watch uses to tell whether compression is still
            // running.
            last = System.currentTimeMillis();
            Log.info(v);
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable th) {

        }
    }
}
