// Stand-in for VerticalTabLayout (q.rorbin.verticaltablayout), written from this app's calls.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.ITabView;

/**
 * A vertical, scrollable column of tabs built from a {@link TabAdapter} (or from the page titles
 * of the ViewPager given to {@link #setupWithViewPager}). Tapping a tab selects it and turns the
 * ViewPager to that page; turning the pager selects the tab.
 */
public class VerticalTabLayout extends ScrollView {
    private final LinearLayout container;
    private TabAdapter adapter;
    private ViewPager viewPager;
    private int selected = -1;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position != selected) setTabSelected(position);
        }
    };

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the standard ScrollView attributes are read from attrs; unlike the library, which takes
     * its indicator and tab settings from its own layout attributes, this stub defines none.
     */
    public VerticalTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFillViewport(true);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setTabAdapter(TabAdapter adapter) {
        this.adapter = adapter;
        populate();
    }

    /** Links tabs and pages both ways; without a TabAdapter the tabs show the pages' titles. */
    public void setupWithViewPager(ViewPager viewPager) {
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(pageListener);
        this.viewPager = viewPager;
        if (viewPager != null) viewPager.addOnPageChangeListener(pageListener);
        populate();
    }

    public int getTabCount() {
        return container.getChildCount();
    }

    /** Selects the tab at {@code position} as a tap on it would. */
    public void setTabSelected(int position) {
        if (position < 0 || position >= getTabCount() || position == selected) return;
        Tab tab = (Tab) container.getChildAt(position);
        mark(position);
        if (viewPager != null && viewPager.getCurrentItem() != position) viewPager.setCurrentItem(position);
        post(() -> smoothScrollTo(0, Math.max(0, tab.getTop() - (getHeight() - tab.getHeight()) / 2)));
    }

    private void populate() {
        container.removeAllViews();
        selected = -1;
        PagerAdapter pages = viewPager == null ? null : viewPager.getAdapter();
        int count = adapter != null ? adapter.getCount() : pages != null ? pages.getCount() : 0;
        // Every tab is 50dp high here, whatever the layout sets.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        for (int i = 0; i < count; i++) {
            ITabView.TabTitle title = adapter != null ? adapter.getTitle(i) : null;
            if (title == null) {
                CharSequence text = pages != null && i < pages.getCount() ? pages.getPageTitle(i) : null;
                title = new ITabView.TabTitle.Builder().setContent(text == null ? "" : text.toString()).build();
            }
            Tab tab = new Tab(getContext(), title, adapter != null ? adapter.getBackground(i) : 0);
            final int position = i;
            tab.setOnClickListener(v -> setTabSelected(position));
            container.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        if (count > 0) mark(viewPager != null ? Math.min(viewPager.getCurrentItem(), count - 1) : 0);
    }

    private void mark(int position) {
        selected = position;
        for (int i = 0; i < getTabCount(); i++) ((Tab) container.getChildAt(i)).setChecked(i == position);
    }

    private static final class Tab extends TextView implements ITabView {
        private final TabTitle title;
        private final int background;

        Tab(Context context, TabTitle title, int background) {
            super(context);
            this.title = title;
            this.background = background;
            setGravity(Gravity.CENTER);
            setText(title.getContent());
            setTextSize(TypedValue.COMPLEX_UNIT_SP, title.getTextSize());
            if (background != 0) setBackgroundResource(background);
            setChecked(false);
        }

        /**
         * Selection only changes the selected state, the text color and, without a background
         * resource, the fill; the library also draws an indicator for the chosen tab, which this
         * stub lacks.
         */
        void setChecked(boolean checked) {
            setSelected(checked);
            setTextColor(checked ? title.getColorSelected() : title.getColorNormal());
            if (background == 0) setBackgroundColor(checked ? 0xffffffff : 0x00000000);
        }

        @Override
        public View getTabView() {
            return this;
        }

        @Override
        public TabTitle getTitle() {
            return title;
        }
    }
}
