package works.tonny.mobile.common;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import works.tonny.mobile.common.utils.FileUtils;

/**
 * Static logger of the app: every message goes to android.util.Log under one tag, and to a file
 * per day in the cache folder "logs", which the settings screen uploads.
 */
public class Log {
    /**
     * Every message uses this one tag.
     */
    private static final String TAG = "csv";

    public static void info(Object msg) {
        android.util.Log.i(TAG, String.valueOf(msg));
        toFile("I", String.valueOf(msg));
    }

    public static void info(String pattern, Object... args) {
        // MessageFormat treats single quotes as escapes: "it's {0}" loses the quote and the
        // placeholder.
        info((Object) MessageFormat.format(pattern, args));
    }

    public static void debug(Object msg) {
        android.util.Log.d(TAG, String.valueOf(msg));
        toFile("D", String.valueOf(msg));
    }

    public static void error(Object msg) {
        if (msg instanceof Throwable) {
            android.util.Log.e(TAG, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            android.util.Log.e(TAG, String.valueOf(msg));
        }
        // The file gets the full stack trace.
        toFile("E", msg instanceof Throwable ? android.util.Log.getStackTraceString((Throwable) msg) : String.valueOf(msg));
    }

    /**
     * Synchronized, so lines from different threads do not interleave.
     */
    private static synchronized void toFile(String level, String msg) {
        try {
            File dir = FileUtils.getExternalCacheDir("logs");
            dir.mkdirs();
            // Appends to the file named by the device's current day.
            try (FileWriter w = new FileWriter(new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log"), true)) {
                w.write(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + level + " " + msg + "\n");
            }
        } catch (Exception | LinkageError e) {
            // no context yet (or no Android): the message stays in android.util.Log only
        }
    }
}
