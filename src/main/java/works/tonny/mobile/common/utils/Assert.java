/*
 * Input checks that show the given message as a short toast and return false when a check fails,
 * and return true otherwise, so a caller can stop at the first failed check.
 */
package works.tonny.mobile.common.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import works.tonny.mobile.common.ActivityHelper;

public class Assert {
    /**
     * A null string and "" both count as missing.
     */
    public static boolean notNull(Context context, String obj, String msg) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(obj)) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Reads the view's value through ActivityHelper and, when it is empty, also moves focus to the
     * view.
     */
    public static boolean notNull(final View view, String msg) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(ActivityHelper.getValue(view))) {
            Toast.makeText(view.getContext(), msg, Toast.LENGTH_SHORT).show();
            ActivityHelper.focus(view);
            return false;
        }
        return true;
    }

    public static boolean assertTrue(Context context, boolean assertValue, String msg) {
        if (!assertValue) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
