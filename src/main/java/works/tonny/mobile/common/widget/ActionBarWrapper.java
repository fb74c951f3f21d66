/*
 * Wraps an AppCompat support action bar behind a small interface whose setters return the wrapper,
 * so calls can be chained. The nested ActionBarV7Wrapper takes the activity's support action bar
 * when it is built. When Application.getCustomActionBarTitle() gives a positive layout id, it
 * inflates that layout as a ToolbarCustomView and sends titles and images to it instead of the
 * built-in title. Each override first checks for a missing action bar and then does nothing, so
 * activities without one can use the same calls.
 */
package works.tonny.mobile.common.widget;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import works.tonny.mobile.common.Application;

public abstract class ActionBarWrapper {
    @Deprecated
    public abstract int getHeight();

    public abstract ActionBarWrapper setTitle(String title);

    public abstract ActionBarWrapper setTitle(int image);

    public abstract ActionBarWrapper setDisplayHomeAsUpEnabled(boolean show);

    public abstract ActionBarWrapper setDisplayShowTitleEnabled(boolean show);

    public abstract void hide();

    public abstract void show();

    @Deprecated
    public abstract ActionBarWrapper reDraw();

    @Deprecated
    public static ActionBarWrapper createInstance(Activity activity) {
        return null;
    }

    public static class ActionBarV7Wrapper extends ActionBarWrapper {
        private int height;
        /**
         * Null when the activity has no support action bar; every override checks this before
         * doing anything.
         */
        public ActionBar actionBar;
        private ViewGroup parent;
        /**
         * Non-null only when a custom title layout id was configured; it decides whether titles go
         * to the built-in title or to this view.
         */
        private ToolbarCustomView customView;

        @Override
        public int getHeight() {
            // parent is only set when a custom title layout was inflated; without one the action
            // bar's own height is given, or 0 when the activity has none.
            if (parent == null) return actionBar == null ? 0 : actionBar.getHeight();
            return parent.getHeight();
        }

        public ActionBarV7Wrapper(AppCompatActivity activity) {
            this.actionBar = activity.getSupportActionBar();
            if (this.actionBar == null) return;
            // The up arrow is on by default. A resource id of 0 or less keeps the standard title,
            // and customView and parent stay null.
            actionBar.setDisplayHomeAsUpEnabled(true);
            int resourceId = Application.getCustomActionBarTitle();
            if(resourceId > 0){
                customView = (ToolbarCustomView) activity.getLayoutInflater().inflate(resourceId, null);
                // The built-in title is cleared so it does not show next to the custom view.
                this.actionBar.setTitle("");
                this.actionBar.setCustomView(customView);
                this.actionBar.setDisplayShowCustomEnabled(true);

                // The container the action bar put the custom view into; getHeight measures this
                // container rather than the bar.
                parent = (ViewGroup) actionBar.getCustomView().getParent();
                parent.getChildCount();
                height = parent.getHeight();
            }
        }

        @Override
        public ActionBarWrapper setTitle(String title) {
            if (this.actionBar == null) return this;
            // With a custom view the built-in title stays empty and the text appears through the
            // custom view; without one the built-in title shows it.
            actionBar.setTitle(this.customView == null ? title : "");
            if(this.customView != null) {
                customView.setTitle(title);
            }
            return this;
        }

        @Override
        public ActionBarWrapper setTitle(int image) {
            if (this.actionBar == null) return this;
            if(this.customView != null) {
                customView.setImage(image);
            }
            return this;
        }

        @Override
        public ActionBarWrapper setDisplayHomeAsUpEnabled(boolean show) {
            if (this.actionBar == null) return this;
            actionBar.setDisplayHomeAsUpEnabled(show);
            return this;
        }

        @Override
        public ActionBarWrapper setDisplayShowTitleEnabled(boolean show) {
            if (this.actionBar == null) return this;
            actionBar.setDisplayShowTitleEnabled(show);
            return this;
        }

        @Override
        public void hide() {
            if (this.actionBar == null) return;
            actionBar.hide();
        }

        @Override
        public void show() {
            if (this.actionBar == null) return;
            actionBar.show();
        }

        @Override
        public ActionBarWrapper reDraw() {
            return this;
        }
    }
}
