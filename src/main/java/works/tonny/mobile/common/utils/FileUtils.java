package works.tonny.mobile.common.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import works.tonny.mobile.common.Application;

/**
 * Files under the app's external cache folder, and small text files.
 */
public class FileUtils {

    private static Context context;

    /**
     * Only the application context is kept, so no Activity is held by this static field.
     */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * The file or folder at the given path under the app's external cache folder (the internal
     * cache when there is no external storage).
     */
    public static File getExternalCacheDir(String relativePath) {
        // Before init() the Application's context is used.
        Context c = context != null ? context : Application.getContext();
        File base = c.getExternalCacheDir();
        // getExternalCacheDir() returns null when external storage is not available.
        if (base == null) base = c.getCacheDir();
        return new File(base, relativePath);
    }

    /**
     * Creates the parent folders and an empty file in place of the target.
     */
    public static File makeNewFile(File target) throws IOException {
        target.getParentFile().mkdirs();
        if (target.exists()) target.delete();
        target.createNewFile();
        return target;
    }

    public static String read(File file) throws IOException {
        // The whole file is read into memory and decoded as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(String content, File file) throws IOException {
        file.getParentFile().mkdirs();
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
