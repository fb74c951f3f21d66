package works.tonny.mobile.common;

import java.text.MessageFormat;

/**
 * Static logger of the app: every message goes to android.util.Log under one tag.
 */
public class Log {
    private static final String TAG = "csv";

    public static void info(Object msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String pattern, Object... args) {
        android.util.Log.i(TAG, MessageFormat.format(pattern, args));
    }

    public static void debug(Object msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            android.util.Log.e(TAG, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            android.util.Log.e(TAG, String.valueOf(msg));
        }
    }
}
