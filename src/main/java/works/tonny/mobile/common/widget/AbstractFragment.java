package works.tonny.mobile.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.listener.DataBindHelper;

/**
 * Base of the app's tab fragments: inflates getRootLayout(), gives the subclass an activityHelper
 * over it, and applies data bound through bindData while the fragment is resumed.
 */
public abstract class AbstractFragment extends Fragment implements DataBindHelper.Statable {
    protected View rootView;
    protected ActivityHelper activityHelper;
    private DataBindHelper dataBindHelper;
    /**
     * Starts inactive, so data bound before the first resume waits for it.
     */
    private DataBindHelper.State activeState = DataBindHelper.State.Inactive;

    protected abstract int getRootLayout();

    /**
     * Builds the fragment's views; rootView and activityHelper are ready.
     */
    public abstract void onCreateView(View rootView, Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot false: the fragment manager adds the view to the container.
        rootView = inflater.inflate(getRootLayout(), container, false);
        activityHelper = ActivityHelper.getInstance(rootView);
        // Made before the subclass's onCreateView, so the subclass may call bindData there.
        dataBindHelper = new DataBindHelper(this, rootView);
        onCreateView(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state changes before onDataBind, so anything reading getActiveState during it gets
        // Active.
        activeState = DataBindHelper.State.Active;
        // dataBindHelper is null until onCreateView has run.
        if (dataBindHelper != null) dataBindHelper.onDataBind();
    }

    @Override
    public void onPause() {
        super.onPause();
        activeState = DataBindHelper.State.Inactive;
    }

    @Override
    public DataBindHelper.State getActiveState() {
        return activeState;
    }

    /**
     * Binds data to a target such as a DataViewV4 or an ImagePagerView, now if resumed, otherwise on
     * the next resume.
     */
    public void bindData(Object key, Object value, Object... params) {
        // Only after onCreateView; before it dataBindHelper is null.
        dataBindHelper.bindData(key, value, params);
    }

    /**
     * Runs the callback now if resumed, otherwise on the next resume.
     */
    public void bindData(String key, DataBindHelper.OnDatabinded onDatabinded, Object... params) {
        dataBindHelper.bindData(key, onDatabinded, params);
    }

    /**
     * The tab title.
     */
    public String getTitle() {
        // Empty by default; subclasses shown as tabs override it.
        return "";
    }
}
