package works.tonny.mobile.demo6.query;

import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

/**
 * Result list of a dog search: the extras "name" (the text) and "checktype" (1 blood no., 2 English
 * name, 3 breeder, 4 ear no., 5 chip no.) from QueryActivity; a row opens the dog's record.
 */
public class DogQueryActivity extends ListActivity implements Authed {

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
        // Only name is encoded. A null checktype becomes the text "null" through string
        // concatenation.
        return CSVApplication.getUrl(R.string.url_dog_query) + "?checktype="
                + getIntent().getStringExtra("checktype") + "&name=" + encode(getIntent().getStringExtra("name"));
    }

    @Override
    protected void beforeCreate() {
        // These map record keys to the views of item_dogquery_result.
        addMapping("blood", R.id.mc);
        addMapping("cname", R.id.zwm);
        addMapping("ename", R.id.ywm);
        addMapping("earid", R.id.eh);
        addMapping("status", R.id.zt);
        addMapping("member", R.id.member);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_dogquery_result;
    }

    @Override
    protected void requested(JSONObject o, List<Map<String, Object>> data) {
        // The message shows only when this response is empty and the list holds no rows, not when
        // a later page comes back empty.
        if (data.isEmpty() && listFragment.size() == 0)
            Toast.makeText(this, "未查询到符合条件的犬只", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String title() {
        return "犬只查询";
    }

    /**
     * Encodes a query value (names may hold spaces, '&' or Chinese) for the hand-built url.
     */
    static String encode(String s) {
        try {
            // A null becomes "", leaving "name=" empty. For example "a b&c" encodes to "a+b%26c".
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this fallback returns the raw text only in theory.
            return s;
        }
    }
}
