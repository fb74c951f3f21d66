/*
 * Builds the main screen from three fragments stacked in one container and switched by a
 * three-title TabLayout. All three are added in one transaction with the last two hidden. The tab
 * listener then shows the fragment at the selected position and hides the rest. The tabs array is
 * the shared state: position i in the tab bar selects tabs[i], so the array order and the title
 * order must stay aligned. The home fragment is an icon grid whose entries each open one screen.
 */
package works.tonny.mobile.demo6;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.widget.ImageIconGroupFragment;
import works.tonny.mobile.demo6.bbs.BbsFragment2;
import works.tonny.mobile.demo6.magazine.Magazine;
import works.tonny.mobile.demo6.mall.MallActivity;
import works.tonny.mobile.demo6.match.MatchActivity;
import works.tonny.mobile.demo6.news.NewsActivity;
import works.tonny.mobile.demo6.query.QueryActivity;

/**
 * Main screen with three tabs: home (the club's screens), the forum and the member's own page.
 */
public class MainActivity extends AbstractActivity {

    /**
     * Index 0 is home, 1 the forum, and 2 the member page, in the same order as the tab titles
     * added below.
     */
    private final Fragment[] tabs = new Fragment[3];

    @Override
    protected void create() {
        setContentView(R.layout.activity_main);
        getActionBarWrapper().setTitle(getString(R.string.app_name)).setDisplayHomeAsUpEnabled(false);
        tabs[0] = home();
        tabs[1] = new BbsFragment2();
        tabs[2] = MineFragment.newInstance("我的", "");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every tab is added once and then only shown or hidden, so switching tabs keeps each
        // fragment instance and its views instead of recreating them.
        for (Fragment tab : tabs) transaction.add(R.id.container, tab);
        // commitNow applies the transaction synchronously, so all three fragments are attached,
        // and only home is visible, before the tabs exist.
        transaction.hide(tabs[1]).hide(tabs[2]).commitNow();

        TabLayout tabLayout = findViewById(R.id.main_tabs);
        // TabLayout selects the first tab added. The listener is registered afterwards, so that
        // selection does not fire onTabSelected, and the initial state comes from the hides above.
        for (String title : new String[]{"首页", "论坛", "我的"}) tabLayout.addTab(tabLayout.newTab().setText(title));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // For example, selecting "我的" (position 2) shows tabs[2] and hides tabs[0] and
                // tabs[1] in one transaction.
                for (int i = 0; i < tabs.length; i++) {
                    if (i == tab.getPosition()) transaction.show(tabs[i]);
                    else transaction.hide(tabs[i]);
                }
                // A plain commit is enough here because nothing reads the fragments right after
                // switching.
                transaction.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Tapping the current tab again changes nothing.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * The home tab: a grid of the club's screens that no other screen opens.
     */
    private Fragment home() {
        // The order of the entries is the order of the icons in the grid.
        ArrayList<ImageIconGroupFragment.Entity> entities = new ArrayList<>();
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_pqcx, "犬只查询", v -> IntentUtils.startActivity(this, QueryActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_album, "商城", v -> IntentUtils.startActivity(this, MallActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.logo3, "会刊", v -> IntentUtils.startActivity(this, Magazine.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_notice, "新闻公告", v -> IntentUtils.startActivity(this, NewsActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_xqcssp, "精彩视频", v -> IntentUtils.startActivity(this, VideoListActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_trophy, "赛事", v -> IntentUtils.startActivity(this, MatchActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_pqslph, "配犬数量排行", v -> IntentUtils.startActivity(this, PqslPHActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_hdslph, "后代数量排行", v -> IntentUtils.startActivity(this, HdslPHActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_hdhjph, "后代获奖排行", v -> IntentUtils.startActivity(this, HdhjPHActivity.class)));
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_kwph, "空窝排行", v -> IntentUtils.startActivity(this, KWPHActivity.class)));
        ImageIconGroupFragment home = new ImageIconGroupFragment();
        // 90 * 1F passes 90 as a float to DipUtils.dip2px; that result and the other arguments are
        // handed to ImageIconGroupFragment.init as given.
        home.init(entities, 3, DipUtils.dip2px(90 * 1F), true, true);
        return home;
    }
}
