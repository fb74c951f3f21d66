/*
 * Wraps either an activity or a fragment's root view and resolves view ids and the context against
 * whichever was given; each factory sets exactly one of the two. Most instance setters look the
 * view up, act only if it is found and return the helper so calls chain, while the static methods
 * act on a view passed in directly.
 */
package works.tonny.mobile.common;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;


/**
 * Fluent helper over the views of an activity or of a fragment's root view.
 */
public class ActivityHelper {

    private Activity activity;
    private View root;

    private ActivityHelper(Activity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    public static ActivityHelper getInstance(Activity activity) {
        return new ActivityHelper(activity, null);
    }

    public static ActivityHelper getInstance(View root) {
        return new ActivityHelper(null, root);
    }

    /**
     * Prefers root when set; an instance made from an activity has a null root and searches the
     * activity instead.
     */
    private <V extends View> V find(int viewId) {
        return root != null ? root.findViewById(viewId) : activity.findViewById(viewId);
    }

    private Context context() {
        return root != null ? root.getContext() : activity;
    }

    public ActivityHelper setText(int viewId, CharSequence text) {
        TextView view = find(viewId);
        if (view != null) view.setText(text);
        return this;
    }

    public String getValue(int viewId) {
        return getValue(find(viewId));
    }

    public static String getValue(View view) {
        // A spinner or list answers with its selected item as text, so nothing selected yields
        // "null"; any other non-text view gives null, and text is trimmed.
        if (view instanceof AdapterView) return String.valueOf(((AdapterView<?>) view).getSelectedItem());
        if (!(view instanceof TextView)) return null;
        return ((TextView) view).getText().toString().trim();
    }

    public ActivityHelper setImage(int viewId, String url) {
        ImageView view = find(viewId);
        // A null or empty url leaves the image as it is; a relative path is made absolute by
        // Application.getUrl before Glide loads it.
        if (view != null && url != null && !url.isEmpty()) {
            Glide.with(context()).load(Application.getUrl(url)).into(view);
        }
        return this;
    }

    public ActivityHelper setImage(int viewId, int drawableRes) {
        ImageView view = find(viewId);
        if (view != null) view.setImageResource(drawableRes);
        return this;
    }

    public ActivityHelper setImage(ImageView view, Bitmap bitmap) {
        view.setImageBitmap(bitmap);
        return this;
    }

    /**
     * Shows the picture of a local file.
     */
    public static void setImage(ImageView view, String path) {
        // decodeFile gives null for a missing or unreadable file, and the view then keeps its
        // current image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) view.setImageBitmap(bitmap);
    }

    public ActivityHelper setOnClickHandler(int viewId, View.OnClickListener handler) {
        View view = find(viewId);
        if (view != null) view.setOnClickListener(handler);
        return this;
    }

    public ActivityHelper setOnClickHandler(int viewId, Class<?> activityClass) {
        // The context is cast to AbstractActivity when clicked, so this only works when the
        // activity or the root view's context is one.
        return setOnClickHandler(viewId, v -> IntentUtils.startActivity((AbstractActivity) context(), activityClass));
    }

    public ActivityHelper setVisible(int viewId, boolean visible) {
        View view = find(viewId);
        // Hiding uses GONE, so the view also gives up its space in the layout.
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public static void focus(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Turns the text view into a date field: it shows the calendar's date and picks a new one
     * in a date dialog.
     */
    public void makeItDate(int viewId, Calendar calendar) {
        // Unlike the setters, the view is not null-checked here, so the id must exist.
        TextView view = find(viewId);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        view.setText(format.format(calendar.getTime()));
        // Not focusable, so a tap goes to the click listener and opens the dialog instead of the
        // keyboard.
        view.setFocusable(false);
        view.setOnClickListener(v -> new DatePickerDialog(context(), (picker, year, month, day) -> {
            // The picker's month is zero-based like Calendar's, so it goes into set unchanged; the
            // caller's calendar is changed in place, which is how the chosen date reaches it.
            calendar.set(year, month, day);
            view.setText(format.format(calendar.getTime()));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
    }
}
