/*
 * Base activity that sets up its helpers in onCreate and then runs the subclass's create(),
 * handing any exception it throws to ExceptionHandler rather than letting it escape. It tracks
 * whether the screen is active: onResume marks it Active and asks DataBindHelper to run its binds,
 * onPause marks it Inactive, and getActiveState reports this to the helper, which receives the
 * activity as its Statable. bindData forwards callbacks to that helper.
 */
package works.tonny.mobile.common;

import android.os.Bundle;
import android.view.MenuItem;

import works.tonny.mobile.common.listener.DataBindHelper;
import works.tonny.mobile.common.widget.ActionBarWrapper;

/**
 * Base of the app's screens: subclasses build their view in create(); data bound through
 * bindData is applied while the screen is active.
 */
public abstract class AbstractActivity extends AbstractCompatActivity implements DataBindHelper.Statable {

    protected ActivityHelper activityHelper;
    protected ActionBarWrapper actionBar;
    private ActionBarWrapper actionBarWrapper;
    private DataBindHelper dataBindHelper;
    private DataBindHelper.State activeState = DataBindHelper.State.Inactive;
    private int bindKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityHelper = ActivityHelper.getInstance(this);
        dataBindHelper = DataBindHelper.getInstance(this);
        // actionBar and getActionBarWrapper() hold the same lazily built wrapper, so create() may
        // use either.
        actionBar = getActionBarWrapper();
        try {
            // Runs last, after the helpers exist, so subclasses can use activityHelper,
            // dataBindHelper and actionBar.
            create();
        } catch (Exception e) {
            ExceptionHandler.handle(this, e);
        }
    }

    protected void create() throws Exception {
    }

    public ActionBarWrapper getActionBarWrapper() {
        if (actionBarWrapper == null) actionBarWrapper = new ActionBarWrapper.ActionBarV7Wrapper(this);
        return actionBarWrapper;
    }

    /**
     * The action bar's up arrow closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is set before onDataBind is called, so the helper sees the screen as active
        // while it runs.
        activeState = DataBindHelper.State.Active;
        dataBindHelper.onDataBind();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activeState = DataBindHelper.State.Inactive;
    }

    @Override
    public DataBindHelper.State getActiveState() {
        return activeState;
    }

    /**
     * Runs the callback now if the screen is active, otherwise when it next resumes.
     */
    public void bindData(DataBindHelper.OnDatabinded onDatabinded) {
        // Each call takes a new key from the counter, so the first call is keyed bind0 and the
        // next bind1.
        dataBindHelper.bindData("bind" + (bindKey++), onDatabinded);
    }

    public void bindData(String key, DataBindHelper.OnDatabinded onDatabinded, Object... params) {
        dataBindHelper.bindData(key, onDatabinded, params);
    }
}
