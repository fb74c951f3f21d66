/*
 * A plain ScrollView subclass whose one addition, getPositionY, publicly returns getScrollY: the
 * vertical offset in pixels, 0 at the top.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ScrollView that reports its vertical scroll position to pull-to-refresh helpers.
 */
public class ScrollView extends android.widget.ScrollView {

    public ScrollView(Context context) {
        super(context);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getPositionY() {
        return getScrollY();
    }
}
