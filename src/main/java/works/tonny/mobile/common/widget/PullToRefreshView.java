/*
 * A refresh header that a finger drag on another view pulls down by changing this view's top
 * margin. bindView installs a touch listener on that view; dragging down while it is scrolled to
 * the top moves the margin with the finger. Releasing past touchSlop sets the refreshing state,
 * slides the header to margin 0 and then calls the OnLoadListener, while a shorter release slides
 * it back up and hides it. The caller ends a refresh with loaded(). currentStatus is shared by the
 * touch listener, loaded() and HideHeaderTask, which picks its target from it.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.LayoutUtils;

public class PullToRefreshView extends ConstraintLayout {
    private View contentView;
    private ProgressBar progressBar;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public PullToRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The spinner is centred by constraining all four of its sides to the parent.
        progressBar = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftToLeft = LayoutParams.PARENT_ID;
        lp.rightToRight = LayoutParams.PARENT_ID;
        lp.topToTop = LayoutParams.PARENT_ID;
        lp.bottomToBottom = LayoutParams.PARENT_ID;
        addView(progressBar, lp);
        // The moved view is this header itself, so its parent's layout params must be
        // MarginLayoutParams.
        contentView = this;
        // Hidden until a drag passes 60 pixels.
        setVisibility(GONE);
    }

    /**
     * Raw drag distance in pixels a release must reach to start a refresh.
     */
    private int touchSlop = 500;
    public static final int STATUS_PULL_TO_REFRESH = 0;
    public static final int STATUS_RELEASE_TO_REFRESH = 1;
    public static final int STATUS_REFRESHING = 2;
    public static final int STATUS_REFRESH_FINISHED = 3;
    private int currentStatus = STATUS_REFRESH_FINISHED;

    /**
     * Status is PULL_TO_REFRESH here, so the task slides up to minus the height and hides the
     * header.
     */
    private void dispatchRollback() {
        Log.info("回滚");
        new HideHeaderTask().execute();

    }

    /**
     * Status is already REFRESHING, so the task slides to margin 0 and keeps the header shown; the
     * listener then runs on the UI thread from onPostExecute.
     */
    private void dispatchRefresh() {
        new HideHeaderTask(new Runnable() {
            @Override
            public void run() {
                if (onloadListener != null) {
                    onloadListener.load();
                }
            }
        }).execute();
    }

    private ViewGroup.MarginLayoutParams lp;

    private void dispatchPulling(int offset) {
        ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) contentView.getLayoutParams();
        lp.topMargin = offset;
        contentView.setLayoutParams(lp);
    }

    private OnLoadListener onloadListener;

    /**
     * Acts only during a refresh, so repeated calls are ignored; the finished status makes the
     * task slide the header up out of view and hide it.
     */
    public void loaded() {
        synchronized (PullToRefreshView.this) {
            if (currentStatus == STATUS_REFRESHING) {
                currentStatus = STATUS_REFRESH_FINISHED;
                new HideHeaderTask().execute();
            }
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the top margin toward its target in 5 pixel steps off the UI thread, applying each
     * step through onProgressUpdate. For margin 600 and target 0, diff is 600 and times is 12, so
     * it takes 120 steps with a 1 ms pause on every twelfth. The margin only ever decreases, so a
     * margin already below the target jumps straight to it.
     */
    class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

        private ViewGroup.MarginLayoutParams lp;
        private Runnable execute;

        public HideHeaderTask(Runnable execute) {
            this.execute = execute;
        }

        public HideHeaderTask() {
        }

        @Override
        protected void onPreExecute() {
            lp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            int topMargin = lp.topMargin;
            int to = 0;
            // The target is minus the height while pulling or finished, and 0 while releasing or
            // refreshing.
            if (currentStatus == STATUS_PULL_TO_REFRESH || currentStatus == STATUS_REFRESH_FINISHED) {
                to = getHeight() * -1;
            } else {
                to = 0;
            }
            Log.info("要回去" + to);
            int diff = topMargin - to;
            Log.info(diff);
            int times = diff / 50;
            // A distance under 50 pixels gives 0, which would make the modulo below divide by
            // zero.
            if (times == 0) {
                times = 10;
            }
            int i = 0;
            while (true) {
                topMargin -= 5;
                if (topMargin <= to) {
                    topMargin = to;
                }
                publishProgress(topMargin);
                if (topMargin <= to) {
                    break;
                }
                if (i++ % times == 0) {
                    sleep(1);
                }
            }
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            lp.topMargin = values[0];
            contentView.setLayoutParams(lp);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Only a header that ended above its slot is hidden, so one resting at 0 during a
            // refresh stays visible.
            if (lp.topMargin < 0) {
                PullToRefreshView.this.setVisibility(GONE);
            }
            if (execute != null) {
                execute.run();
            }
        }
    }

    public void reset() {
        // Starts the header just above its slot and makes it visible; the next drag step then sets
        // its margin to the drag distance.
        lp = (MarginLayoutParams) contentView.getLayoutParams();
        try {
            lp.topMargin = getHeight() * -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentView.setLayoutParams(lp);
        setVisibility(VISIBLE);
    }

    public void bindView(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean ableToPull;
            private int begin = -1;
            int maxDistance;

            // Pulling is allowed only while the bound view is scrolled to its top.
            private void setIsAbleToPull(View view, MotionEvent event) {
                if (LayoutUtils.getScrollY(view) <= 0) {
                    //此时允许滑动
                    ableToPull = true;
                } else {
                    ableToPull = false;
                }
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return deal(view, event);
            }

            private boolean deal(View v, MotionEvent event) {
                // At the start of a gesture, a view that is scrolled down gets the event back, so
                // it scrolls normally.
                if (begin < 0) {
                    setIsAbleToPull(v, event);
                    if (!ableToPull) {
                        return false;
                    }
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //每次按下时间
                        begin = (int) event.getRawY();
                        setIsAbleToPull(v, event);
                        if (!ableToPull) {
                            return false;
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //每次滑动时间
                        if (begin < 0) {
                            begin = (int) event.getRawY();
                        }
                        // Distance from the down point; dragging above it ends tracking and
                        // returns the event to the view.
                        int distance = (int) (event.getRawY() - begin);
                        if (distance < 0) {
                            begin = -1;
                            return false;
                        }
                        // The margin follows the finger one to one.
                        dispatchPulling(distance);

                        if (distance > 60) {
                            if (getVisibility() == GONE) {
                                reset();
                            }
                        }
                        // A drag of 300 pixels stays in PULL_TO_REFRESH; one of 520 switches to
                        // RELEASE_TO_REFRESH.
                        if (distance < touchSlop) {
                            currentStatus = STATUS_PULL_TO_REFRESH;
                            return true;
                        } else {
                            currentStatus = STATUS_RELEASE_TO_REFRESH;
                            maxDistance = Math.max(distance, maxDistance);
                        }
                        break;

                    // Any other action ends the gesture: a release past touchSlop refreshes, a
                    // shorter one rolls back; while a refresh runs, a tap starts no other.
                    default:
                        begin = -1;
                        maxDistance = -1;
                        Log.info("defaultttttttttttttttttttt");
                        if (currentStatus == STATUS_RELEASE_TO_REFRESH) {
                            // The status is set before dispatching, so the task targets margin 0
                            // and a later loaded() is accepted.
                            currentStatus = STATUS_REFRESHING;
                            dispatchRefresh();
                        } else if (currentStatus == STATUS_PULL_TO_REFRESH) {
                            dispatchRollback();
                        }
                        break;
                }
                return true;
            }
        });
    }

    public void setOnloadListener(OnLoadListener onloadListener) {
        this.onloadListener = onloadListener;
    }

    public boolean isRefreshing() {
        // True from the release that starts a refresh until loaded() is called.
        return currentStatus == STATUS_REFRESHING;
    }
}
