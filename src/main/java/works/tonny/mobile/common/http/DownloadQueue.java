/*
 * Feeds download tasks from a blocking queue to download and reports results through a
 * DownloadHandler. addTaskInQueue puts a task on the queue. A loop started by the constructor
 * takes tasks on an io thread and hands each to download on the main thread. download builds a
 * Retrofit request whose interceptor picks the file name from the response and stores the target
 * file in task.folder. It then copies the streamed body to that file on an io thread, reporting
 * progress, completion or failure. The handler must be set before the first task runs, since every
 * callback goes through it.
 */
package works.tonny.mobile.common.http;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;

public class DownloadQueue {

    /**
     * Unbounded, so adding never blocks; take blocks the consumer's io thread until a task
     * arrives.
     */
    private LinkedBlockingQueue<DownloadService.Task> queue = new LinkedBlockingQueue<>();

    /**
     * Checked by the take loop once per task, between blocking takes.
     */
    private boolean started = true;

    /**
     * Progress and completion are called on an io thread; failure is called on the main thread.
     */
    private DownloadHandler downloadHandler;

    /**
     * Each callback does nothing by default, so a subclass overrides only what it needs; being
     * package-private, overrides must live in this package.
     */
    public abstract static class DownloadHandler {

        /**
         * totalBytes is the body's content length, -1 when the server sent none; readBytes is the
         * running count written so far.
         */
        void onProgressUpdate(String url, File file, Long totalBytes, long readBytes) {
        }

        void onFileDownloaded(String url, File file) {
        }

        void onDownloadFail(String url) {
        }
    }

    public DownloadQueue() {

        // Subscribing here starts the consumer at once: subscribe runs on an io thread and loops
        // while started, and each task is delivered on the main thread.
        Observable.create(new ObservableOnSubscribe<DownloadService.Task>() {
            @Override
            public void subscribe(ObservableEmitter<DownloadService.Task> emitter) throws Exception {

                while (started) {
                    Log.info("等待任务");
                    // Blocks until a task is queued; an interruption throws out of subscribe and
                    // reaches onError.
                    DownloadService.Task task = queue.take();
                    Log.info("获得任务" + task.url);
                    emitter.onNext(task);
                }

                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractObserver<DownloadService.Task>() {
                    @Override
                    public void onError(Throwable throwable) {
                        // Only a failure of the take loop arrives here; each download reports its
                        // own errors.
                        ExceptionHandler.handle(throwable);
                    }

                    @Override
                    public void onComplete(DownloadService.Task task) {

                    }

                    @Override
                    public void onNext(DownloadService.Task task) {
                        Log.info("准备下载" + task.url);
                        DownloadQueue.this.download(task);
                    }
                });
    }

    public void addTaskInQueue(DownloadService.Task task) {
        Log.info("添加任务" + task);
        queue.add(task);
    }

    private void download(DownloadService.Task task) {
        //创建Retrofit对象
        DownloadRequest request = Application.createRetrofit(DownloadRequest.class, new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                String contentDisposition = originalResponse.header("Content-Disposition");

                // The name comes from Content-Disposition or else the last URL segment, so a URL
                // ending in /files/report.pdf with no header gives report.pdf.
                File target = new File(task.folder, HttpUtils.responseFileName(task.url, contentDisposition));
                // Rejects a name that resolves outside the folder, such as one with ../ in it; the
                // response is closed first so its connection is released.
                if (!isInside(task.folder, target)) {
                    originalResponse.close();
                    throw new IOException("Invalid file name: " + target.getName());
                }

                // From here task.folder holds the target file, not the folder, and onNext and
                // onComplete read it as the file.
                task.folder = FileUtils.makeNewFile(target);

                return originalResponse;
            }
        });
        // The streamed body is copied on the io thread it arrives on.
        request.download(task.url, new HashMap<>())
                .subscribeOn(Schedulers.io())
                .subscribe(new AbstractObserver<ResponseBody>() {
                    // Set by onError so the later onComplete skips the success callback.
                    boolean failed;

                    @Override
                    public void onNext(ResponseBody body) {
                        File file = task.folder;

                        Log.info(file);

                        // If the folders can't be made, opening the stream below throws and the
                        // task goes to onError.
                        File dirs = file.getParentFile();
                        if (!dirs.exists()) {
                            dirs.mkdirs();
                        }

                        // Stays -1 when the length is unknown and is passed to the handler
                        // unchanged.
                        long total = body.contentLength();
                        Log.info(total);

                        InputStream inputStream = null;
                        try {
                            inputStream = body.byteStream();

                            try (OutputStream output = new FileOutputStream(file)) {
                                // Copies in 128 KiB chunks and reports after each one; a 300 KiB
                                // body read in full chunks reports 128, 256 and 300 KiB.
                                byte[] buffer = new byte[128 * 1024];
                                int read;
                                long progress = 0;

                                while ((read = inputStream.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                    progress += read;
                                    downloadHandler.onProgressUpdate(task.url, file, total, progress);
                                }

                            }

                        } catch (IOException e) {
                            // Called directly, so failed is set before the source calls
                            // onComplete.
                            onError(e);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    // A failed close is only reported on the main thread and does
                                    // not mark the download failed.
                                    AndroidSchedulers.mainThread().scheduleDirect(() -> ExceptionHandler.handle(e));
                                }
                            }

                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // onError can be called twice, once from the copy and once from the
                        // source, so the flag is idempotent.
                        failed = true;
                        // Toasts need the main thread.
                        AndroidSchedulers.mainThread().scheduleDirect(() -> {
                            ExceptionHandler.handle(throwable);
                            downloadHandler.onDownloadFail(task.url);
                        });
                    }

                    @Override
                    public void onComplete(ResponseBody body) {
                        // Reached after onNext has written the whole body; a failed copy has been
                        // reported through onError instead.
                        if (failed) return;
                        File file = task.folder;
                        downloadHandler.onFileDownloaded(task.url, file);
                    }

                });
    }

    public void setDownloadHandler(DownloadHandler downloadHandler) {
        this.downloadHandler = downloadHandler;
    }

    private static boolean isInside(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }
}
