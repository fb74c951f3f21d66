/*
 * Installs a downloaded APK when the update notification's broadcast arrives. onReceive takes the
 * path from the "apkPath" extra, or else the default file in the cache download folder, and
 * refuses any path whose canonical form is not under that folder. It then turns the file into a
 * URI through getFile and starts the system package installer with it. getFile gives a
 * FileProvider content URI on Android N and later, using the authority from the "pathProvider"
 * extra, and a plain file URI before that.
 */
package works.tonny.mobile.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // prefer the path of the downloaded apk passed by the sender, within the download folder
        String apkPath = intent.getStringExtra("apkPath");
        File defaultApk = FileUtils.getExternalCacheDir("/download/" + Application.getName() + ".apk");
        File apk = apkPath != null ? new File(apkPath) : defaultApk;
        // Checking against the parent of the default file confines installs to the download
        // folder, so a path such as download/../other.apk is refused.
        if (!isInside(apk, defaultApk.getParentFile())) {
            return;
        }
        Uri uri = this.getFile(apk, context, intent.getStringExtra("pathProvider"));
        Log.info(uri);
        Log.info(intent.getStringExtra("pathProvider"));
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * Returns false when dir is null or when either path cannot be made canonical.
     */
    private static boolean isInside(File file, File dir) {
        if (dir == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." first, and the added separator stops a sibling folder
            // such as "download2" from passing as a prefix of "download".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    public Uri getFile(File file, Context context, String pathProvider) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, pathProvider, file);
        } else {
            return Uri.fromFile(file);
        }
    }
}
