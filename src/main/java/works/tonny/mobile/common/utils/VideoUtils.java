package works.tonny.mobile.common.utils;

/**
 * Video helpers; callers follow a compression through its progress listener.
 */
public class VideoUtils {

    public interface VideoCompressProgressListener {
        void onProgress(float progress);

        void onComplete();

        void onError(Throwable th);
    }
}
