package works.tonny.mobile.common.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain alert dialog with a given theme (LayoutUtils.alert uses R.style.dialog).
 */
public class SimpleDialog extends AlertDialog {

    /**
     * The theme id goes to AlertDialog as given.
     */
    public SimpleDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
