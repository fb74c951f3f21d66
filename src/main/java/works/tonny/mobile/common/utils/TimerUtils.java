package works.tonny.mobile.common.utils;

import android.os.Handler;

public class TimerUtils {
	/**
	 * new Handler() binds to the calling thread's Looper, so the runnable runs on that thread.
	 */
	public static void postDelayed(Runnable runnable, long delayMillis) {
		Handler handler = new Handler();
        handler.postDelayed(runnable, delayMillis);
	}
}
