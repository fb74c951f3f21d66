/*
 * Lists the common ancestors of a planned pairing as the rows of a ListActivity and fills a header
 * from the data.info part of the same reply. The url carries both blood numbers encoded by
 * DogQueryActivity.encode, so a missing number is sent as an empty value. After each load,
 * requested writes the sire, dam, coefficient and summary into the activity_mnjp layout. It then
 * titles the list according to whether any ancestor rows came back.
 */
package works.tonny.mobile.demo6.query;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

/**
 * Simulated mating (模拟近配) of the sire "jpgqzsh" and the dam "jpmqzsh" (blood numbers from
 * QueryActivity): shows the server's answer, the inbreeding coefficient of a litter and the common
 * ancestors; an ancestor row opens its record.
 */
public class MnjpActivity extends ListActivity implements Authed {

    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_query_mnjp)
                + "?fblood=" + DogQueryActivity.encode(getIntent().getStringExtra("jpgqzsh"))
                + "&mblood=" + DogQueryActivity.encode(getIntent().getStringExtra("jpmqzsh"));
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_mnjp;
    }

    @Override
    protected void beforeCreate() {
        addMapping("name", R.id.name);
        addMapping("blood", R.id.blood);
        addMapping("generation", R.id.generation);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_mnjp;
    }

    @Override
    protected void requested(JSONObject o, List<Map<String, Object>> data) {
        // Without data.info the header stays as it was. When info exists but a key is absent,
        // string concatenation prints that value as "null".
        Map<String, Object> info = JsonParser.toObject(o, "data", "info");
        if (info == null) return;
        activityHelper.setText(R.id.fblood, "种公犬：" + info.get("fblood") + " " + info.get("fname"))
                .setText(R.id.mblood, "种母犬：" + info.get("mblood") + " " + info.get("mname"))
                .setText(R.id.coefficient, "近交系数：" + info.get("coefficient"))
                .setText(R.id.summary, (String) info.get("summary"))
                .setText(R.id.ancestor_title, data.isEmpty() ? "无共同祖先" : "共同祖先");
    }

    @Override
    protected String title() {
        return "模拟近配";
    }
}
