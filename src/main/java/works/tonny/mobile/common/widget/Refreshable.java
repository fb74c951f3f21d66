package works.tonny.mobile.common.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import works.tonny.mobile.common.utils.LayoutUtils;

/**
 * A screen part that reloads its data on request; OnTouchListener adds pull-down refresh to it.
 */
public interface Refreshable {

    void request();

    String getRefreshId();

    /**
     * Pulling the bound scroll view down from its top and letting go shows a spinner at the top of
     * the parent and calls the owner's request(); refreshed() hides the spinner again.
     */
    class OnTouchListener implements View.OnTouchListener {
        private static final int PULL_DISTANCE_DP = 80;
        private Refreshable owner;
        private ProgressBar progressBar;
        /**
         * -1 means no pull is under way.
         */
        private float downY = -1;

        public void bindView(Refreshable owner, ViewGroup parent, View scrollView) {
            this.owner = owner;
            progressBar = new ProgressBar(parent.getContext());
            progressBar.setVisibility(View.GONE);
            // Index 0 makes the spinner the first child, above the scroll view in a vertical
            // layout.
            parent.addView(progressBar, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Replaces any touch listener already set on the scroll view.
            scrollView.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // A child may take the down event, so the pull can start with a move.
                    if (downY < 0 && LayoutUtils.getScrollY(v) <= 0) downY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    float distance = event.getRawY() - downY;
                    // A release with no recorded start does nothing. At density 3, 80 dp is 240
                    // px.
                    if (downY >= 0 && distance > PULL_DISTANCE_DP * v.getResources().getDisplayMetrics().density) {
                        refresh();
                    }
                    downY = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    break;
            }
            // Returns false so the scroll view still scrolls.
            return false;
        }

        public void refresh() {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
            // bindView must run first; without an owner this throws NullPointerException.
            owner.request();
        }

        public void refreshed() {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
    }
}
