/*
 * Queries the mating records of one dog by blood number and shows them through ListActivity's
 * key-to-view mappings. blood stays null until the search button accepts a non-empty value, and
 * until then getData returns an empty list and requests nothing. A search stores the number,
 * raises searching and calls getData, which builds the URL from blood; requested then toasts when
 * that search's page is empty and clears the flag.
 */
package works.tonny.mobile.demo6.dog;

import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * 配犬查询: the mating records (sire, dam, owners, proof numbers, dates, litter size) of the dog
 * whose blood number is typed in; nothing is requested before a search.
 */
public class PeiquanQueryActivity extends ListActivity implements Authed {

    private String blood;
    /** True from a search until its first page has arrived. */
    private boolean searching;

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        // getData only lets this run once blood is set, so the query never ends in the text
        // "null".
        return CSVApplication.getUrl(R.string.url_dog_peiquan_query) + "?blood=" + blood;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_peiquan_query;
    }

    @Override
    protected void beforeCreate() {
        // Each mapping pairs a key of the records under data/list/item with the view in
        // item_peiquan that shows it.
        addMapping("fblood", R.id.fblood);
        addMapping("hostf", R.id.hostf);
        addMapping("provenums", R.id.provenums);
        addMapping("fmprovetime", R.id.fmprovetime);
        addMapping("mblood", R.id.mblood);
        addMapping("hostm", R.id.hostm);
        addMapping("birthdate", R.id.birthdate);
        addMapping("nums", R.id.nums);
    }

    @Override
    protected void afterCreate() {
        super.afterCreate();
        activityHelper.setOnClickHandler(R.id.bnt_search, view -> {
            String s = activityHelper.getValue(R.id.blood);
            if (StringUtils.isEmpty(s)) {
                Toast.makeText(this, "请输入血统证书号", Toast.LENGTH_SHORT).show();
                return;
            }
            blood = s;
            searching = true;
            getData();
        });
    }

    @Override
    protected List<IDLinkedHashMap> getData() {
        // Before the first search there is no blood number to ask for.
        if (blood == null) return new ArrayList<>();
        return super.getData();
    }

    @Override
    protected void requested(JSONObject o, List<Map<String, Object>> data) {
        // The flag limits the not-found toast to the page a search asked for; empty pages from
        // other loads of the list stay silent.
        if (searching && data.isEmpty())
            Toast.makeText(this, "未查询到配犬记录", Toast.LENGTH_SHORT).show();
        searching = false;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_peiquan;
    }

    @Override
    protected String title() {
        return "配犬查询";
    }
}
