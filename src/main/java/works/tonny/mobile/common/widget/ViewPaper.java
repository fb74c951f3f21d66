package works.tonny.mobile.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages: a pinch inside a page can make ViewPager's own touch handling throw
 * "pointerIndex out of range", which is ignored here.
 */
public class ViewPaper extends ViewPager {

    public ViewPaper(Context context) {
        super(context);
    }

    public ViewPaper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // False lets the event pass to the page; the pager neither intercepts nor handles it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Same as above for the pager's own handling: the event is dropped as unhandled.
            return false;
        }
    }
}
