/*
 * A process-wide singleton that holds at most one pending callback between checkPermissions and
 * onRequestPermissionsResult. A check that finds every permission granted calls back at once.
 * Otherwise it stores the callback, shows the explanation and asks the system with a fixed request
 * code. The activity must forward its permission result to onRequestPermissionsResult, which
 * answers the stored callback once and clears it.
 */
package works.tonny.mobile.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for runtime permissions and tells the caller whether they were granted.
 */
public class PermissionUtil {

    private static final int REQUEST_CODE = 0x5050;
    private static final PermissionUtil instance = new PermissionUtil();

    /**
     * A second check made before the first is answered replaces this callback, so only the latest
     * caller hears back.
     */
    private IPermissionsResult pending;

    public static PermissionUtil getInstance() {
        return instance;
    }

    public interface IPermissionsResult {
        void passPermissions();

        void forbidPermissions();
    }

    /**
     * Calls passPermissions at once when every permission is granted; otherwise shows the
     * explanation and asks for them, and onRequestPermissionsResult answers later.
     */
    public void checkPermissions(Activity activity, String[] permissions, String explanation, IPermissionsResult result) {
        boolean granted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) {
            result.passPermissions();
            return;
        }
        pending = result;
        if (explanation != null) Toast.makeText(activity, explanation, Toast.LENGTH_LONG).show();
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with nothing pending, are ignored and leave pending
        // as it is.
        if (requestCode != REQUEST_CODE || pending == null) return;
        IPermissionsResult result = pending;
        // Cleared before the callback runs, so a callback that starts a new check can store its
        // own.
        pending = null;
        // An empty result array, which is what a cancelled request gives, counts as a refusal;
        // otherwise every entry must be granted.
        boolean granted = grantResults.length > 0;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) result.passPermissions();
        else result.forbidPermissions();
    }
}
