/*
 * Progress callbacks for FFmpeg jobs, each defaulting to a no-op so implementers override only
 * what they need.
 */
package works.tonny.mobile.ffmpeg;

public interface FFmpegProgressListener<T> {

    default void onProgress(int percent, Object msg) {

    }

    default void onStarted() {

    }

    default void onFinished(T info) {

    }

    default void onError(String msg) {

    }
}
