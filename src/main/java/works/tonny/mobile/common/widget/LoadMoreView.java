/*
 * A ConstraintLayout that shows a centered spinner and calls the listener's load() once when a
 * bound view is scrolled exactly to its bottom. The caller must then call loaded() to hide the
 * spinner and re-arm the trigger. The scroll callback and loaded() share state under the instance
 * lock.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.R;

public class LoadMoreView extends ConstraintLayout {

    private View contentView;
    private OnLoadListener onloadMoreListener;
    private ProgressBar progressBar;
    /**
     * Set to 1 only by the scroll callback and back to 0 only by loaded().
     */
    int state = 0;
    //0为初始状态，1为加载中


    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.toolbarStyle);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        // Constraining all four edges to the parent centers the spinner.
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftToLeft = LayoutParams.PARENT_ID;
        layoutParams.rightToRight = LayoutParams.PARENT_ID;
        layoutParams.topToTop = LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
        addView(progressBar, layoutParams);
    }

    public void bindView(View v) {
        Log.info("绑定" + v);
        if (v instanceof ScrollView) {
            // A ScrollView's own height is its viewport, so its first child's height is used as
            // the content height.
            this.contentView = ((ScrollView) v).getChildAt(0);
        } else {
            this.contentView = v;
        }
        v.setOnScrollChangeListener(new OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // This is true only when content height equals scrollY plus viewport height, e.g.
                // content 2000, viewport 800, scrollY 1200.
                if (contentView.getMeasuredHeight() == scrollY + v.getHeight()) {
                    progressBar.setVisibility(VISIBLE);
                    synchronized (LoadMoreView.this) {
                        // Repeated bottom events while loading return here, so load() runs once
                        // per cycle.
                        if (state == 1) return;
                        state = 1;
                        if (onloadMoreListener != null)
                            onloadMoreListener.load();
                    }
                }

            }
        });
    }

    public void loaded() {
        synchronized (LoadMoreView.this) {
            progressBar.setVisibility(GONE);
            state = 0;
        }
    }

    public void setOnloadMoreListener(OnLoadListener listener) {
        this.onloadMoreListener = listener;
    }

    public boolean isLoading() {
        return state == 1;
    }
}
