/*
 * Runs a purchase intention survey. It loads species and their goods from the server, shows one
 * tab page per species, and sends every goods item with a count above zero as a sale order.
 * request parses the response into menus and goodMap, then publishes the goods through the
 * ViewModel. The observer files each item under its species title and builds the pager and the
 * vertical tabs. submit gathers counted goods from goodMap, posts them, and on success opens
 * OrderDetailActivity with the server's order fields and the chosen goods.
 */
package works.tonny.mobile.demo6.mall;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.adapter.TabAdapter;
import q.rorbin.verticaltablayout.widget.ITabView;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ListViewModel;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class SurveyGoodsListActivity extends AbstractActivity {
    /**
     * Initial tab titles. MyPagerAdapter's constructor replaces the array with the server's titles
     * in menus order, and the tab adapter reads the array only after that.
     */
    private String[] mTitles = {"信元", "冠能", "皇家", "好命天生"};
    /**
     * Species id to title, in response order; null until the first response has been parsed.
     */
    private Map<String, String> menus;
    /**
     * Species title to the goods filed under it; submit reads the counts from here.
     */
    private Map<String, List<Goods>> goodMap = new HashMap<>();

    /**
     * Keeps the goods list across screen recreation and notifies the observer on each setList.
     */
    protected ListViewModel<Goods> viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_goods_list);

        activityHelper.setOnClickHandler(R.id.yes, new OnClickHandler() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        getActionBarWrapper().setTitle("商品采购意向调查");

        viewModel = ViewModelProviders.of(this).get(ListViewModel.class);
        viewModel.getList().observe(this, new Observer<List<Goods>>() {
            @Override
            public void onChanged(@Nullable List<Goods> goodsList) {
                // A recreated screen gets the retained list before request() has filled menus;
                // request() publishes the list again once it has.
                if (menus == null) return;
                for (Goods goods : goodsList) {
                    // The title is looked up by the item's species id, so every item's species
                    // must be one that menus holds.
                    String title = menus.get(goods.getSpeciesId());
                    goodMap.get(title).add(goods);
                }

                VerticalTabLayout tabLayout = findViewById(R.id.tab);
                ViewPager viewPager = findViewById(R.id.view_pager);
                // A new pager adapter is built on each change, after goodMap is filled, so each
                // page's fragment gets the list for its species.
                viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.setTabAdapter(new TabAdapter() {
                    @Override
                    public int getCount() {
                        // Read after MyPagerAdapter's constructor has run, so this matches the
                        // pager's page count.
                        return mTitles.length;
                    }

                    @Override
                    public ITabView.TabBadge getBadge(int position) {
                        // No badge or icon is supplied for any tab: this method and getIcon both
                        // return null.
                        new ITabView.TabBadge.Builder().setBackgroundColor(0xffefefef);
                        return null;
                    }

                    @Override
                    public ITabView.TabIcon getIcon(int position) {
                        new ITabView.TabIcon.Builder();
                        return null;
                    }

                    @Override
                    public ITabView.TabTitle getTitle(int position) {
                        // Each tab shows its title at text size 14 in the two given colours.
                        return new ITabView.TabTitle.Builder()
                                .setTextSize(14)
                                .setContent(mTitles[position])
                                .setTextColor(0xffbe0000, 0xff555555)
                                .build();
                    }

                    @Override
                    public int getBackground(int position) {
                        // 0 supplies no background resource.
                        return 0;
                    }
                });
            }
        });

        request();
    }

    void request() {
        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_survey_goods_list), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                Log.info(">>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + result);
                JSONObject jo = (JSONObject) result;

                // menu is read here as a single object. Its speciesId is split on ';' into
                // "id,title" pairs and both halves are trimmed, so " 7 , Dry " gives menus 7→Dry
                // and an empty goodMap list for Dry.
                Map<String, Object> menu = JsonParser.toObject(jo, "data", "menu");

                String speciesId = (String) menu.get("speciesId");
                String[] ss = speciesId.split(";");
                menus = new LinkedHashMap<>();
                for (String s : ss) {
                    String id = StringUtils.substringBefore(s, ",").trim();
                    String title = StringUtils.substringAfter(s, ",").trim();
                    menus.put(id, title);
                    // Two pairs with the same title end up sharing one list, because the second
                    // put replaces the first empty list.
                    goodMap.put(title, new ArrayList<Goods>());
                }
                Cache.getCoreInstance().cache("goods_menu", menus);

                ArrayList<Map<String, Object>> list = JsonParser.toList(jo, "data", "goods", "item");

                List<Goods> goodsList = new ArrayList<>();
                for (Map<String, Object> map : list) {
                    // Goods.parse turns each raw item map into a Goods.
                    Goods goods = Goods.parse(map);
                    goodsList.add(goods);
                }

                // Publishing through the ViewModel triggers the observer, which files the goods
                // into goodMap.
                viewModel.setList(goodsList);
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * One page per species, in menus order; each page is a SurveyGoodsListFragment for that
     * species' goods.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            // Rebuilds mTitles from the menus values, so index i holds the i-th species title;
            // menus {7→Dry, 9→Wet} gives ["Dry","Wet"]. It needs menus to be non-null.
            mTitles = new String[menus.size()];
            int i = 0;
            for (String s : menus.keySet()) {
                mTitles[i] = menus.get(s);
                i++;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Position maps to a title, and the title to its goodMap list.
            return SurveyGoodsListFragment.newInstance(position, goodMap.get(mTitles[position]));
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
    }

    /**
     * Collects every goods item with a count above zero across all species, in goodMap's iteration
     * order. If none was chosen, it only shows a message.
     */
    void submit() {
        List<Goods> list = new ArrayList<>();

        Collection<List<Goods>> goodMapValues = goodMap.values();
        for (List<Goods> goodsList : goodMapValues) {
            for (Goods goods : goodsList) {
                if (goods.getNum() > 0) {
                    list.add(goods);
                }
            }
        }

        if (list.isEmpty()) {
            Toast.makeText(this, "没有选择商品", Toast.LENGTH_SHORT).show();
            return;
        }

        // Builds the orderList JSON array by hand. Each item becomes an object with name, code and
        // count as a string, followed by a comma, so two items give "[{..},{..}," before the last
        // comma is removed. The empty check above keeps deleteCharAt from removing the "[".
        StringBuffer sb = new StringBuffer("[");
        for (Goods goods : list) {
            JsonObject jo = new JsonObject();
            jo.addProperty("commodityName", goods.getTitle());
            jo.addProperty("commodityCode", goods.getNo());
            jo.addProperty("num", String.valueOf(goods.getNum()));

            sb.append(jo.toString()).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");

        RequestTask task = new RequestTask(CSVApplication.getUrl(R.string.url_form_action), HttpRequest.Method.Post, HttpRequest.DataType.XML);
        task.addParam("action", "applySaleOrder");
        task.addParam("orderList", sb.toString());

        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                Log.info(">>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<<<<<<" + result);
                JSONObject jo = (JSONObject) result;
                // An error tag shows its message and keeps this screen open with the chosen
                // counts.
                Map<String, Object> error = JsonParser.toObject(jo, "s2m", "body", "tag");
                if (error != null && "error".equals(error.get("type"))) {
                    Toast.makeText(SurveyGoodsListActivity.this, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                Map<String, Object> data = JsonParser.toObject(jo, "data", "baseinfo");
                // The chosen goods are added to baseinfo under "goods", the key
                // OrderDetailActivity reads its list from.
                data.put("goods", list);

                IntentUtils.startActivity(SurveyGoodsListActivity.this, OrderDetailActivity.class, data);
                finish();
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
