/*
 * Supplies the forum tab pages, with one PlaceholderFragment per tab. The count and titles come
 * from BbsInstance's columns once they are loaded, and from seven built-in titles before that.
 * Page 0 gets defaultUrl, so setDefaultUrl must be called before that page is created; every other
 * page gets its Column. Created fragments are kept by position for getSubFragment, and the most
 * recently constructed adapter is reachable through getInstance.
 */
package works.tonny.mobile.demo6.bbs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    /**
     * Holds the most recently constructed adapter; it is null until the first constructor runs.
     */
    private static SectionsPagerAdapter instance;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        instance = this;
    }

    public static SectionsPagerAdapter getInstance() {
        return instance;
    }

    /**
     * getSubFragment returns null for a position whose fragment getItem has not yet created.
     */
    private Map<Integer, PlaceholderFragment> fragments = new HashMap<>();
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            // Page 0 is built from defaultUrl alone and is never given a column.
            PlaceholderFragment fragment = PlaceholderFragment.newInstance(position, defaultUrl);
            fragments.put(position, fragment);
            return fragment;
        }
        PlaceholderFragment fragment = PlaceholderFragment.newInstance(position, null);
        // Before the columns are loaded, the page is created without a column.
        if (BbsInstance.getColumns() != null) {
            fragment.setColumn(BbsInstance.getColumns().get(position));
        }
        fragments.put(position, fragment);
        return fragment;
    }

    public PlaceholderFragment getSubFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        List<Column> columns = BbsInstance.getColumns();
        if (columns == null) {
            // The default array has seven titles, matching the count getCount returns while the
            // columns are not loaded.
            return defaultTabTitles[position];
        }
        return columns.get(position).getName();
    }

    @Override
    public int getCount() {
        List<Column> columns = BbsInstance.getColumns();
        if (columns == null) {
            return defaultTabTitles.length;
        }
        return columns.size();
    }

    private String[] defaultTabTitles = new String[]{  //默认tab页面，栏目未加载时使用该tab
            "血统繁殖", "赛事报道", "犬只交易", "综合业务", "配犬繁殖", "IPO工作犬", "CSV公告"
    };

    private String defaultUrl;
    public void setDefaultUrl(String defaultUrl) {
        this.defaultUrl = defaultUrl;
    }
}
