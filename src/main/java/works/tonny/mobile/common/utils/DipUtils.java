/*
 * Converts between density-independent and physical pixels using the display density captured by
 * init. init must run before any other call; until then scale is 0 and context is null.
 */
package works.tonny.mobile.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DipUtils {
    private static float scale;
    private static Context context;

    public static void init(Context context){
        DipUtils.context = context;
        DipUtils.scale = context.getResources().getDisplayMetrics().density;
    }

    public static int getWidthPixels(){
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getWidthDP(){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / DipUtils.scale);
    }

    /**
     * Adding 0.5 before truncating rounds to nearest: at density 2.0, 10.3 dp gives 20.6 + 0.5 =
     * 21.1, so 21.
     */
    public static int dip2px(float dpValue) {
        return (int) (dpValue * DipUtils.scale + 0.5f);
    }

    public static int px2dip(float pxValue) {
        return (int) (pxValue / scale + 0.5f);
    }
}
