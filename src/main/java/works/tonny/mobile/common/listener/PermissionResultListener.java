/*
 * Callback for a permission request's outcome, keyed by permission name, with each permission's
 * integer grant result.
 */
package works.tonny.mobile.common.listener;

import java.util.Map;

public interface PermissionResultListener {

    /**
     * 授权结果回调
     *
     * @param requestCode
     * @param permissionResult
     */
    void onRequestPermissionsResult(int requestCode, Map<String, Integer> permissionResult);
}
