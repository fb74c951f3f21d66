/*
 * Downloads an update APK in a started service, shows progress in a notification and opens the
 * installer once the file is saved. onStartCommand reads the URL, provider authority, app name and
 * icon from the intent and builds a temporary and a final file name from an MD5 of the URL. If the
 * final file already exists it installs at once; otherwise download streams the response on an io
 * thread into the temporary file. On completion it posts to the main-thread handler, which renames
 * the file, shows a tappable notification that broadcasts to UpdateBroadcastReceiver, starts the
 * installer and stops the service. The fields set in onStartCommand are shared with these later
 * callbacks.
 */
package works.tonny.mobile.common.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.AbstractObserver;
import works.tonny.mobile.common.http.DownloadRequest;
import works.tonny.mobile.common.http.ProgressListener;
import works.tonny.mobile.common.http.ProgressResponseBody;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.common.widget.NotificationWrapper;

public class UpdateService extends Service {
    public static final String INSTALL_APK="Install_Apk";
    /**
     * Created while the service is constructed on the main thread, so every runnable posted to it
     * runs there.
     */
    Handler handler = new Handler();
    private static String down_url;
    private String pathProvider;
    private static final int DOWN_OK=1;
    private static final int DOWN_ERROR=0;
    /**
     * file is the partial download written by onNext; target is the finished package that
     * installApk and the receiver open.
     */
    private File file, target;
    private String app_name;
    private RemoteViews contentView;
    private Intent updateIntent;
    private int icon;
    private static final int TIMEOUT=20000;// 超时
    private static final int down_step_custom=3;// 提示step

    private NotificationWrapper notificationWrapper;
    private Notification notification;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of the sticky service after its process died brings no intent, so no download.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        app_name = intent.getStringExtra("Key_App_Name");
        // 设置文件下载路径
        down_url = intent.getStringExtra("Key_Down_Url");
        pathProvider = intent.getStringExtra("pathProvider");
        icon = intent.getIntExtra("icon", Application.getDefaultIcon());
        Log.info(app_name + down_url);
        createNotification();

        // Keying both names on the MD5 of the URL lets an already fetched URL install without a
        // new download, while a different URL gets its own pair of files.
        file = FileUtils.getExternalCacheDir("/download/" + Application.getName() + "_" + MD5.encode(down_url) + "_pre.apk");
        target = FileUtils.getExternalCacheDir("/download/" + Application.getName() + "_" + MD5.encode(down_url) + ".apk");
        // Makes sure the download folder exists before the stream writes into it.
        target.getParentFile().mkdirs();
        if (target.exists()) {
            Log.info("apk已下载");
            installApk();
        } else {
            download();
        }
        return START_STICKY;
    }

    public void createNotification() {
        this.notificationWrapper = new NotificationWrapper(this, "update", "检查更新");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void download() {
        // A maximum of 100 makes every later progress value a percentage.
        notificationWrapper.sendNotification("更新安装包","准备下载",100,0);
        // The interceptor wraps the response body in ProgressResponseBody so the listener below
        // receives byte counts; it keeps its own lastProgress and sends the 下载中 updates, separate
        // from those sent by onNext.
        DownloadRequest downloadRequest = Application.createRetrofit(DownloadRequest.class, new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), new ProgressListener() {
                    int lastProgress = 0;
                    int current = 0;

                    @Override
                    public void onProgress(File file, long contentLength, long read, boolean done) {
                        // With a length of 0 or -1 (unknown), current keeps its last value and no
                        // update is sent; 3 MB read of 12 MB gives 300/12 = 25.
                        if (contentLength > 0)
                            current = (int) (read * 100 / contentLength);
                        int progress = current;
                        // Sending only when the whole percentage rises limits the notification to
                        // about one hundred updates.
                        if (progress > lastProgress) {
                            notificationWrapper.sendNotification("下载安装包", "下载中", 100, progress);
                            lastProgress = current;
                        }
                    }
                })).build();
            }
        });
        downloadRequest.download(down_url, new HashMap<>()).subscribeOn(Schedulers.io()).subscribe(new AbstractObserver<ResponseBody>() {
            int lastProgress = 0;
            boolean failed;

            @Override
            public void onNext(ResponseBody responseBody) {
                long contentLength = responseBody.contentLength();
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream is = responseBody.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                    int progress = 0;
                    byte[] buffer = new byte[128 * 1024];
                    int len = 0;
                    long total = 0;
                    while ((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                        total += len;
                        // For example, 262144 bytes of a 1048576-byte body gives 26214400 /
                        // 1048576 = 25; total is a long, so the product does not overflow for
                        // large files.
                        if (contentLength > 0)
                            progress = (int) (total * 100 / contentLength);
                        Log.info(progress + " " + lastProgress);
                        if (progress > lastProgress) {
                            notificationWrapper.sendNotification("更新安装包", "准备中", 100, progress);
                            lastProgress = progress;
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Passing the failure to onError sets failed, which onComplete checks before
                    // doing anything with the partial file.
                    onError(e);
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A package that was not wholly saved is neither renamed nor installed.
                failed = true;
                // This runs on the io thread; the toast needs the main one.
                handler.post(() -> ExceptionHandler.handle(e));
                Log.error(e);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //下载失败
                        notificationWrapper.sendNotification("更新安装包", "下载失败", 100, 100);
                    }
                }, 500);
            }

            @Override
            public void onComplete(ResponseBody responseBody) {
                if (failed) return;
                //下载完成
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        downloadFinished();
                        installApk();
                        stopSelf();
                    }
                }, 500);
            }
        });
    }

    private void downloadFinished() {
        Intent install = new Intent(this, UpdateBroadcastReceiver.class);
        install.putExtra("pathProvider", pathProvider);
        // target lies inside the download folder, so the receiver's isInside check accepts this
        // path when the notification is tapped.
        install.putExtra("apkPath", target.getAbsolutePath());
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and refreshes its
        // extras, and FLAG_IMMUTABLE keeps the holder of the intent from changing it.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationWrapper.sendNotification("更新安装包", "下载完成", 100, 100, contentIntent);
        // Moving the file to the name that onStartCommand checks means a later start with the same
        // URL installs without downloading again.
        file.renameTo(target);
    }

    private void installApk() {
        Uri uri = this.getFile(target);
        Log.info(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Lets the installer read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * From N on, file URIs shared with other apps are refused, so a content URI under the
     * pathProvider authority is built instead; that provider must cover the cache download folder.
     */
    public Uri getFile(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(getBaseContext(), pathProvider, file);
        } else {
            return Uri.fromFile(file);
        }
    }


}
