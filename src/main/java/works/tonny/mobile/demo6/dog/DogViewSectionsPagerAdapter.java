/*
 * Pager adapter for ten dog-information tabs. Position 0 is a DogFragment; positions 1 to 9 are
 * DataViewV4 lists whose row layout and field-to-view mapping come from the static LAYOUTS and
 * mappings tables, keyed by position. Each fragment is created once and cached in fragmentMap,
 * then filled by request. request needs urls, indexed by position, to be set through setUrls. It
 * records success in loaded so that a tab is fetched only once. setUrls starts fetches for tabs
 * that were created before the addresses arrived.
 */
package works.tonny.mobile.demo6.dog;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.match.DogMatchResultActivity;

/**
 * 犬只信息切页面
 */
public class DogViewSectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The index of each title is both the tab position and the index into urls; getCount returns
     * this array's length, 10.
     */
    private static final String[] TAB_TITLES = new String[]{"血统", "赛事", "配犬", "后代", "同胎", "血系", "近亲", "同父", "同母", "同父母"};

    /**
     * Row layout for positions 1 to 9; position 0 has no entry because it uses DogFragment.
     */
    private static final Map<Integer, Integer> LAYOUTS = new HashMap<>();

    /**
     * Maps response field names to row view ids for each list tab. Positions 4 and 6 to 9 share
     * the mappingTongtai shape, but each call builds a separate map.
     */
    static Map<Integer, Map<String, Integer>> mappings = new HashMap<Integer, Map<String, Integer>>();

    static {
        mappings.put(1, mappingSaishi());
        mappings.put(2, mappingPeiquan());
        mappings.put(3, mappingHoudai());
        mappings.put(4, mappingTongtai());
        mappings.put(5, mappingXuexi());
        mappings.put(6, mappingTongtai());
        mappings.put(7, mappingTongtai());
        mappings.put(8, mappingTongtai());
        mappings.put(9, mappingTongtai());

        LAYOUTS.put(1, R.layout.item_saishi);
        LAYOUTS.put(2, R.layout.item_peiquan);
        LAYOUTS.put(3, R.layout.item_ttq);
        LAYOUTS.put(4, R.layout.item_ttq);
        LAYOUTS.put(5, R.layout.item_dog_view);
        LAYOUTS.put(6, R.layout.item_dog_jinqin);
        LAYOUTS.put(7, R.layout.item_ttq);
        LAYOUTS.put(8, R.layout.item_ttq);
        LAYOUTS.put(9, R.layout.item_ttq);
    }


    /**
     * Match rows. The matchurl field opened from a row is read straight from the item, not through
     * this mapping.
     */
    private static Map<String, Integer> mappingSaishi() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("zubie", R.id.zubie);
        mapping.put("jibie", R.id.jibie);
        mapping.put("num", R.id.num);

        return mapping;
    }


    /**
     * Sire fields (fblood, hostf, provenums, fmprovetime) followed by dam fields (mblood, hostm,
     * birthdate, nums).
     */
    private static Map<String, Integer> mappingPeiquan() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();
        mapping.put("fblood", R.id.fblood);
        mapping.put("hostf", R.id.hostf);
        mapping.put("provenums", R.id.provenums);
        mapping.put("fmprovetime", R.id.fmprovetime);

        mapping.put("mblood", R.id.mblood);
        mapping.put("hostm", R.id.hostm);
        mapping.put("birthdate", R.id.birthdate);
        mapping.put("nums", R.id.nums);

        return mapping;
    }


    private static Map<String, Integer> mappingHoudai() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();
        mapping.put("blood", R.id.blood);
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("sex", R.id.sex);
        mapping.put("dna", R.id.dna);

        return mapping;
    }


    private static Map<String, Integer> mappingTongtai() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();
        mapping.put("blood", R.id.blood);
        mapping.put("name", R.id.name);
        mapping.put("date", R.id.date);
        mapping.put("sex", R.id.sex);
        mapping.put("dna", R.id.dna);

        return mapping;
    }


    /**
     * Used at position 5, whose data is a single baseinfo object rather than a list of rows.
     */
    private static Map<String, Integer> mappingXuexi() {
        Map<String, Integer> mapping = new HashMap<String, Integer>();
        mapping.put("img", R.id.image);
        mapping.put("xxname", R.id.xxname);
        mapping.put("cname", R.id.zwm); // 中文名
        mapping.put("ename", R.id.ywm); // 英文名
        mapping.put("earid", R.id.eh); // 耳号
        mapping.put("blood", R.id.xtzsh); // 血统证书号
        mapping.put("chipid", R.id.xph); // 芯片号

        mapping.put("sex", R.id.xb); // 性别
        mapping.put("birthdate", R.id.csrq); // 出生日期

        mapping.put("dna", R.id.dna); // DNA检测
        mapping.put("hip", R.id.kzjd); // 髋关节状况

        mapping.put("examgrade", R.id.examgrade); // 馆检成绩

        mapping.put("fblood", R.id.fblood); // 父血统证号

        mapping.put("member", R.id.member); // 系谱会员

        mapping.put("breedpeople", R.id.breedpeople); // 首位育种人

        return mapping;
    }

    private final Context mContext;

    public DogViewSectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Positions whose request succeeded. A failed or error response leaves the entry unset, so a
     * later call tries again.
     */
    private Map<Integer, Boolean> loaded = new HashMap<Integer, Boolean>();
    /**
     * One fragment per position, so getItem returns the same instance every time and request can
     * find the fragment it should fill.
     */
    Map<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();

    /**
     * Returns the cached fragment first. Otherwise it creates a DogFragment for position 0, or an
     * empty DataViewV4 for any other position, caches it, and starts its fetch. That fetch does
     * nothing until urls is set.
     */
    @Override
    public Fragment getItem(int position) {

        if (fragmentMap.containsKey(position)) {
            Log.info("get  from cache  " + position + " " + fragmentMap.get(position));
            return fragmentMap.get(position);
        }

        if (position == 0) {

            DogFragment dogFragment = DogFragment.newInstance(0);
            dogFragment.getView();
            fragmentMap.put(0, dogFragment);

            getData(0);

            return dogFragment;
        }

        final DataViewV4 dataViewV4 = DataViewV4.newInstance(new ArrayList(), LAYOUTS.get(position));

        dataViewV4.setMapping(mappings.get(position));

        fragmentMap.put(position, dataViewV4);

        // Tapping R.id.matchResult in a row opens DogMatchResultActivity with that row's matchurl;
        // a row without matchurl throws NullPointerException at toString.
        dataViewV4.setItemChildClickListener(R.id.matchResult, new DataViewV4.ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                Map<String, Object> item = (Map<String, Object>) dataViewV4.getAdapter().getItem(pos);
                String matchUrl = item.get("matchurl").toString();
                IntentUtils.startActivity((AbstractActivity) mContext, DogMatchResultActivity.class, "url", matchUrl);
            }
        });

        getData(position);

        return dataViewV4;
    }

    /**
     * Skips the fetch for tabs that are already loaded.
     */
    private void getData(int position) {

        if (!loaded.containsKey(position) || !loaded.get(position)) {
            request(position);
        }
    }

    /**
     * Returns the key of the cached fragment whose root view equals object, and otherwise falls
     * back to the default.
     */
    @Override
    public int getItemPosition(Object object) {
        for (int k : fragmentMap.keySet()) {
            Fragment fragment = fragmentMap.get(k);
            if (fragment != null && fragment.getView() != null && fragment.getView().equals(object))
                return k;
        }
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }

    String[] urls;

    /**
     * The array needs an entry for each tab index. Only positions already in fragmentMap are
     * requested here; the others fetch when getItem creates them.
     */
    public void setUrls(String[] urls) {
        Log.info("<><><><><>  " + urls.length);
        this.urls = urls;
        for (int position : fragmentMap.keySet()) {
            request(position);
        }
    }


    /**
     * Returns early if the tab is already loaded or if urls has not been set yet. The loading
     * dialog is dismissed on both the success path and the failure path.
     */
    void request(int position) {

        if (loaded.containsKey(position) && loaded.get(position)) {
            Log.info("rerun fffffffffffffffff ");
            return;
        }

        if (urls == null) {
            Log.info("rerun xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx ");
            return;
        }

        String url = urls[position];

        url = CSVApplication.getUrl(url);

        Log.info("request " + url);

        final LoadingDialog loadingDialog = LoadingDialog.newInstance(mContext);
        loadingDialog.show();
        final String finalUrl = url;
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {


            @Override
            public void executeFailure(Object o) {
                loadingDialog.dismiss();

            }

            @Override
            public void execute(Object o) {
                super.execute(o);
                loadingDialog.dismiss();
                JSONObject jsonObject = (JSONObject) o;
                Map<String, Object> error = JsonParser.<String, Object>toObject(jsonObject,
                        "s2m", "body", "tag");

                if (error != null && "error".equals(error.get("type"))) {
                    Toast.makeText(mContext, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                    return;
                }

                // This finds the cached fragment, because getItem stores it before calling
                // getData.
                Fragment fragment = getItem(position);
                if (fragment instanceof DataViewV4) {
                    Log.info(finalUrl + "\n" + jsonObject);
                    // Position 5 takes one object from data/list/baseinfo; the other list tabs
                    // take the rows under data/list/item.
                    if (position != 5) {
                        ArrayList<Map<String, Object>> list = JsonParser.<String, Object>toList(jsonObject, "data", "list", "item");
                        ((DataViewV4) fragment).refresh(list);
                    } else {
                        Map<String, Object> data = JsonParser.<String, Object>toObject(jsonObject, "data", "list", "baseinfo");
                        Log.info(data);
                        ((DataViewV4) fragment).refresh(data);
                    }
                } else if (fragment instanceof DogFragment) {
                    ((DogFragment) fragment).setData(jsonObject);
                }
                // Set only after binding succeeds, so an error response allows another try.
                loaded.put(position, true);

            }

        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
