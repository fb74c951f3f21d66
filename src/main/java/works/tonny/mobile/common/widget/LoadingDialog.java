/*
 * Builds a spinner dialog in code, with no layout file: the constructor drops the title, uses a
 * padded ProgressBar as the whole content and ignores taps outside. newInstance is the way to
 * create one, since the constructor is private.
 */
package works.tonny.mobile.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Small untitled dialog with a spinner, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(context);
        // 16 dp in pixels; at density 2.0 this gives 32 px of padding on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        setContentView(progressBar);
        setCanceledOnTouchOutside(false);
    }

    public static LoadingDialog newInstance(Context context) {
        return new LoadingDialog(context);
    }
}
