/*
 * Android service that owns named DownloadQueues and turns their callbacks into a single progress
 * notification. addTask creates a queue per name on first use, giving it a handler that updates
 * the notification on progress and completion and shows a toast on failure. It then queues the
 * task. onCreate and onStartCommand keep the running instance in a static field, so callers reach
 * it through getInstance or a bound ServiceBinder. createNotification builds an intent that opens
 * the file, through FileProvider from API 24.
 */
package works.tonny.mobile.common.http;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;

public class DownloadService extends Service {

    /**
     * Queue name used by the two-argument addTask.
     */
    public static final String DEFAULT_DOWNLOAD_CHANNEL = "default_download_channel";
    /**
     * Created on the first createNotification together with mBuilder; both are then reused for
     * every update.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Stays null below API 26, where channels don't exist.
     */
    private NotificationChannel channel;
    private ServiceBinder mBinder;
    private String pathProvider;
    /**
     * getInstance returns null until the service has been created or started.
     */
    private static DownloadService downloadService;

    public static DownloadService getInstance() {
        return downloadService;
    }

    /**
     * folder is the target directory when queued; DownloadQueue replaces it with the downloaded
     * file once the response headers arrive.
     */
    public static class Task {
        String url;
        File folder;

        public Task(String url, File folder) {
            this.url = url;
            this.folder = folder;
        }
    }

    public class ServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * One DownloadQueue per queue name; each starts its own consumer when created, and entries are
     * only ever added.
     */
    private Map<String, DownloadQueue> queueMap = new HashMap<>();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id "download" matches the one given to the builder in createNotification.
        createNotificationChannel();

        downloadService = this;
        mBinder = new ServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.info("下载服务开始");

        downloadService = this;
        // Authority for FileProvider URIs on API 24 and later; it must be supplied in the start
        // intent or createNotification fails there. A restart of the sticky service brings no
        // intent and keeps the authority it has.
        if (intent != null) pathProvider = intent.getStringExtra("pathProvider");

        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        if (channel != null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = new NotificationChannel("download", "文件下载", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized because progress callbacks come from io threads, several at once when queues
     * overlap, and they share one builder.
     */
    public synchronized void createNotification(String title, File file, boolean clearable, int max, int progress) {

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new NotificationCompat.Builder(this, "download");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // 对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // pathProvider must name a FileProvider authority whose paths cover file, or
            // getUriForFile throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(this, pathProvider, file);
            intent.setDataAndType(contentUri, "*/*");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "*/*");
        }

        // Tapping the notification opens the file in a viewer.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // When clearable is true, a tap dismisses the notification.
        mBuilder.setAutoCancel(clearable)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        mBuilder.setContentTitle(title)
                .setContentText(file.getName())
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(Application.getDefaultIcon())
                .setProgress(max, progress, false);

        Notification notification = mBuilder.build();
        // Fixed id 1, so downloads in every queue update the same notification.
        mNotificationManager.notify(1, notification);
    }

    public void stop() {
        stopSelf();
    }

    /**
     * Synchronized so two callers can't both create a queue for the same name.
     */
    public synchronized void addTask(String queue, String url, File folder) {
        DownloadQueue downloadQueue = queueMap.get(queue);

        if (downloadQueue == null) {
            Log.info("22222222222222222222222222");
            downloadQueue = new DownloadQueue();
            Log.info("4444444444444444444444444444");
            queueMap.put(queue, downloadQueue);
            // Set right after creation and before the first task is queued, because DownloadQueue
            // calls the handler for every task.
            downloadQueue.setDownloadHandler(new DownloadQueue.DownloadHandler() {
                @Override
                void onDownloadFail(String url) {
                    Toast.makeText(DownloadService.this, "下载失败", Toast.LENGTH_LONG).show();
                }

                @Override
                void onProgressUpdate(String url, File file, Long totalBytes, long readBytes) {
                    // Whole-number percent: 64 KiB read of 256 KiB gives 65536 * 100 / 262144 =
                    // 25.
                    createNotification("下载中", file, true, 100, (int) (readBytes * 100 / totalBytes));

                    Log.info("下载中" + readBytes);
                }

                @Override
                void onFileDownloaded(String url, File file) {
                    // Completion shows a full bar; the notification stays until tapped, which
                    // opens the file.
                    createNotification("下载完成", file, true, 100, 100);
                }
            });
            Log.info("6666666666666666");
        }

        Log.info("11111111111111111111");
        downloadQueue.addTaskInQueue(new Task(url, folder));
    }

    /**
     * Queues the task on the default queue.
     */
    public void addTask(String url, File folder) {
        Log.info(url);
        addTask(DEFAULT_DOWNLOAD_CHANNEL, url, folder);
    }

}
