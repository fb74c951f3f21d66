/*
 * Pager adapter over a fixed list of ready-made views: each page is the view at its index, added
 * to the pager when created and removed when destroyed.
 */
package works.tonny.mobile.demo6.bbs;

import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {// ViewPager的适配器

    /**
     * Held by reference, so changing the list needs notifyDataSetChanged on this adapter.
     */
    private List<View> pageViews;

    public ViewPagerAdapter(List<View> pageViews) {
        this.pageViews = pageViews;
    }

    @Override
    public int getCount() {// 获得size
        return pageViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {// 销毁Item
        ((ViewPager) container).removeView(pageViews.get(position));
    }

    @Override
    public Object instantiateItem(View container, int position) {// 实例化Item
        ((ViewPager) container).addView(pageViews.get(position));

        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing identity is
        // enough.
        return view == object;
    }

}
