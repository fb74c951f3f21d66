/*
 * Callbacks for a handled task: begin, messages, end with result code, errors and time-based
 * progress.
 */
package works.tonny.mobile.ffmpeg;

public interface OnHandleListener {
    void onBegin();

    void onMsg(String msg);

    void onEnd(int result, String msg);

    void onError(String msg);


    void onProgress(int currentTime, int totalTime);
}
