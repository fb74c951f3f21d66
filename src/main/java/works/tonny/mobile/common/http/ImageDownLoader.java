/*
 * Loads a bitmap for a URL through a shared cache. A cached bitmap goes to the listener at once.
 * Otherwise the image is fetched with Retrofit on an io thread, decoded on the main thread, passed
 * to the listener and then cached. Backslashes are turned into slashes first, and that form is
 * both the cache key and the URL passed back.
 */
package works.tonny.mobile.common.http;

import android.graphics.Bitmap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.InputStream;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.ImageTools;

public class ImageDownLoader {

    public interface onImageLoaderListener {
        void onImageLoaded(Bitmap bitmap, String url);
    }

    public static void downloadImage(String url, onImageLoaderListener listener) {
        // A null URL gets no callback at all.
        if (url == null) {
            return;
        }

        String replacedUrl = StringUtils.replace(url, "\\", "/");

        Bitmap bitmap = Cache.getExtInstance().getBitmap(replacedUrl);

        if (bitmap != null) {
            Log.info(replacedUrl + " cached");
            // A cache hit calls the listener on the caller's thread, before downloadImage returns.
            listener.onImageLoaded(bitmap, replacedUrl);
            return;
        }
        ImageRequest imageRequest = Application.createRetrofit(ImageRequest.class);
        imageRequest.download(replacedUrl, new HashMap<>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AbstractObserver<ResponseBody>() {

                    @Override
                    public void onError(Throwable throwable) {

                        Log.error(throwable.getMessage());

                        // On failure the cache is checked again, in case another load stored the
                        // image meanwhile; otherwise the listener is never called.
                        Bitmap bitmap = Cache.getExtInstance().getBitmap(replacedUrl);
                        if (bitmap != null) {
                            listener.onImageLoaded(bitmap, replacedUrl);
                        }
                    }

                    @Override
                    public void onComplete(ResponseBody body) {
                        // The body is closed whether or not decoding succeeds.
                        try (InputStream inputStream = body.byteStream()) {
                            Bitmap bitmap = ImageTools.inputStreamToBitmap(inputStream);
                            // A body that doesn't decode is only logged, and the listener gets no
                            // call.
                            if (bitmap == null) {
                                Log.error("download image null: " + replacedUrl);
                            }
                            Log.info(replacedUrl + " downloaded");

                            if (bitmap != null) {
                                listener.onImageLoaded(bitmap, replacedUrl);

                                // Cached after the callback, so if the listener throws, the bitmap
                                // is not cached and the exception is only printed.
                                Cache.getExtInstance().cache(replacedUrl, bitmap);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

}
