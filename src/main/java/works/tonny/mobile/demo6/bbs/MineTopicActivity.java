/*
 * Lists the current user's own forum posts from a configured URL using the map-based ListActivity.
 * beforeCreate maps response fields to row view ids and fills a title/author search spinner.
 * getUrl also records the column id. After each load, requested reads the menu flags and marks
 * essential posts so that the "top" mapping shows an icon. Tapping a row converts that row's map
 * into a TopItem and opens the topic view chosen for it.
 */
package works.tonny.mobile.demo6.bbs;

import android.os.Handler;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class MineTopicActivity extends ListActivity {
    private String url;
    private String columnId;
    Handler handler = new Handler();
    @Override
    protected Class getViewClass() {
        return TopicViewActivity.class;
    }


    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // TopicViewActivity reads the row as a TopItem under "data", as TopicListActivity passes it.
        return (parent, view, position, id) -> {
            TopItem topItem = new TopItem();
            topItem.parse((Map<String, Object>) parent.getItemAtPosition(position));
            IntentUtils.startActivity(this, TopicViewActivity.viewClass(topItem), Collections.singletonMap("data", topItem));
        };
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        String url = CSVApplication.getUrl(R.string.url_board_mine);
        // Takes the text after the first "id=" in the URL: for example, "…/list?id=12" gives "12",
        // and a URL without "id=" gives an empty string.
        columnId = StringUtils.substringAfter(url, "id=");
        return url;
    }

    @Override
    protected java.util.List<IDLinkedHashMap> getData(String url, boolean hasQueryCondition) {
        return super.getData(url, hasQueryCondition);
    }

    @Override
    protected void requested(JSONObject jsonObject, java.util.List<java.util.Map<String, Object>> result) {
        super.requested(jsonObject, result);
        // The menu object is read from data → menu in the same response that produced the rows.
        Map<String, Object> menu = JsonParser.toObject(jsonObject, "data", "menu");

        // Only the string "1" counts as true; the message goes to handler, which has no handling
        // for it (this screen has no write menu).
        if("1".equals(menu.get("iscreate"))) {
            android.os.Message msg = new android.os.Message();
            handler.sendMessage(msg);
        }
        // The raw double cast lets each row be treated as an IDLinkedHashMap. The cast is
        // unchecked, so a row of any other type fails with ClassCastException inside the loop.
        for(IDLinkedHashMap e : (List<IDLinkedHashMap>) (List) result) {
            // Every row must carry isEssential, since toString is called on it. A value containing
            // "是" gets the bbs_top drawable under "top", which the mapping for R.id.top then
            // displays.
            if(e.get("isEssential").toString().contains("是")) {
                e.put("top", R.drawable.bbs_top);
            }
        }
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_topic_list;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bbs_topic;
    }

    @Override
    protected String title() {
        return "我的帖子";
    }

    @Override
    protected void beforeCreate() {
        // Each addMapping pairs a response field with the view id in item_bbs_topic that shows it.
        // These mappings must exist before the first rows are bound.
        addMapping("name", R.id.list_item_title);
        addMapping("date", R.id.match_date);
        addMapping("num", R.id.match_reply);
        addMapping("nickname", R.id.match_nick);
        addMapping("img", R.id.list_item_image);
        addMapping("top", R.id.top);
        addMapping("updateMember", R.id.match_updatemember);
        // The search spinner offers two choices, title and author, in that order.
        Spinner spinner = (Spinner) findViewById(R.id.search_spinner);
        List<String> strings = new ArrayList<>();
        strings.add("标题");
        strings.add("作者");
        ArrayAdapter<String> adapter = new ArrayAdapter(this,
                R.layout.item_query_spinner, strings);
        // The open dropdown uses its own row layout, separate from the collapsed spinner's layout.
        adapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);
        spinner.setAdapter(adapter);
    }
}
