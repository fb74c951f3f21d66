/*
 * Holds bindings from a key to a value and applies each one once, only while the owning activity
 * or fragment reports Active through Statable. A key may be a view id (its text is set on a
 * TextView), a DataViewV4, an ImagePagerView, or a String naming a callback. bindData records a
 * binding and tries it at once. onDataBind, called later, applies any binding skipped while the
 * owner was inactive. Rebinding a key resets it to unapplied, so the new value is shown.
 */
package works.tonny.mobile.common.listener;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.common.widget.ImagePagerView;

/**
 * <p>
 * 数据绑定
 */
public class DataBindHelper {

    /**
     * The activity must implement Statable, or the cast fails. Field initializers run before this
     * body, so the maps already exist.
     */
    private DataBindHelper(Activity activity) {
        this.activity = activity;
        this.statable = (Statable) this.activity;
    }

    /**
     * The fragment form looks up views under rootView, and the fragment must implement Statable.
     */
    public DataBindHelper(Fragment fragment, View view) {
        this.fragment = fragment;
        this.rootView = view;
        this.statable = (Statable) this.fragment;
    }

    public static DataBindHelper getInstance(Activity activity) {
        return new DataBindHelper(activity);
    }

    public static DataBindHelper getInstance(Fragment fragment, View rootView) {
        return new DataBindHelper(fragment, rootView);
    }

    private Statable statable;

    private Activity activity;
    private Fragment fragment;
    /**
     * All three maps are keyed by the same objects. bound marks which entries have been applied,
     * and boundParams keeps the arguments for replays.
     */
    private Map<Object, Object> bindData = new HashMap<>();
    private Map<Object, Boolean> bound = new HashMap<>();
    private Map<Object, Object[]> boundParams = new HashMap<>();
    protected View rootView;

    /**
     * Marks the key unapplied before trying it, so a repeat call with the same key applies the new
     * value. params are stored after the first try, which receives them directly.
     */
    public void bindData(Object key, Object value, Object... params) {
        bindData.put(key, value);
        bound.put(key, false);
        applyBinding(key, value, params);
        boundParams.put(key, params);
    }

    /**
     * Same steps for a named callback. This typed overload ties a String key to an OnDatabinded.
     */
    public void bindData(String key, OnDatabinded onDatabinded, Object... params) {
        bindData.put(key, onDatabinded);
        bound.put(key, false);
        applyBinding(key, onDatabinded, params);
        boundParams.put(key, params);
    }

    public void onDataBind() {

        try {

            // applyBinding writes only to bound, not bindData, so iterating here stays valid.
            // Entries replay in no set order, and an exception stops the loop, skipping the
            // remaining entries.
            Iterator<Map.Entry<Object, Object>> entries = bindData.entrySet().iterator();

            while (entries.hasNext()) {
                Map.Entry<Object, Object> entry = entries.next();
                Object key = entry.getKey();
                Object value = entry.getValue();

                applyBinding(key, value, boundParams.get(key));
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }

    }

    private void applyBinding(Object key, Object value, Object[] params) {
        // Skipped while inactive, with bound left false, so onDataBind can apply the binding
        // later.
        if (statable.getActiveState() == State.Inactive) {
            return;
        }

        if (bound.containsKey(key) && bound.get(key)) {
            return;
        }

        if (key instanceof Integer) {

            Integer resId = (Integer) key;

            // A helper made for an activity has no root view and looks in the activity.
            View view = rootView != null ? rootView.findViewById(resId) : activity.findViewById(resId);
            // Values are shown through String.valueOf, so null shows as "null". Views that are not
            // TextViews are left alone but still marked applied.
            if (view instanceof TextView) ((TextView) view).setText(String.valueOf(value));

        } else if (key instanceof DataViewV4) {
            ((DataViewV4) key).refresh(value);
        } else if (key instanceof ImagePagerView) {
            try {
                ((ImagePagerView) key).setWebviewEntity((ArrayList<Map<String, Object>>) value, ImageView.ScaleType.FIT_XY, false, true);
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        } else if (key instanceof String) {

            // For String keys the value must be an OnDatabinded. An exception here leaves the key
            // unapplied.
            OnDatabinded onDatabinded = (OnDatabinded) value;

            onDatabinded.binded(params);

        }

        // Keys of other types also reach this line and count as applied without any effect.
        bound.put(key, true);
    }

    /**
     * Active lets bindings run, and Inactive defers them.
     */
    public enum State {
        Active, Inactive
    }

    public interface Statable {
        State getActiveState();
    }

    public interface OnDatabinded {
        void binded(Object... params);
    }

}
