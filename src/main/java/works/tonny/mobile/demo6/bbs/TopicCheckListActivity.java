/*
 * Lists posts waiting for review using the ListActivity framework. beforeCreate maps JSON keys to
 * views in item_bbs_topic, while getUrl and getDataPath tell the base where to load rows from.
 * requested post-processes every loaded page, and tapping a row opens TopicCheckActivity with that
 * row's map.
 */
package works.tonny.mobile.demo6.bbs;

import android.widget.AdapterView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

public class TopicCheckListActivity extends ListActivity implements Authed {

    @Override
    protected void beforeCreate() {
        // Each JSON key is bound to a view id. "top" is not in the server data; requested fills it
        // with a drawable id.
        addMapping("name", R.id.list_item_title);
        addMapping("date", R.id.match_date);
        addMapping("num", R.id.match_reply);
        addMapping("nickname", R.id.match_nick);
        addMapping("img", R.id.list_item_image);
        addMapping("top", R.id.top);
        addMapping("updateMember", R.id.match_updatemember);
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return (parent, view, position, id) ->{
            // The whole row map is handed to IntentUtils when starting TopicCheckActivity, which
            // reads a "url" extra.
            Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
            IntentUtils.startActivity(TopicCheckListActivity.this, TopicCheckActivity.class, item);
        };
    }

    protected void requested(JSONObject result, List<Map<String, Object>> list) {
        super.requested(result, list);
        // The next-page URL comes from data/menu/mproxyurl and is stored in the base's
        // loadMoreUrl.
        Map<String, Object> pageData = JsonParser.toObject(result, "data", "menu");
        loadMoreUrl = (String) pageData.get("mproxyurl");

        // The row list is recast to IDLinkedHashMap elements. A row whose isEssential contains "是"
        // gets the bbs_top drawable, and any other row gets blank. "title" is copied from "type".
        for (IDLinkedHashMap info : (List<IDLinkedHashMap>) (List) list) {
            if (info.get("isEssential").toString().contains("是"))
                info.put("top",R.drawable.bbs_top);
            else info.put("top",R.drawable.blank);
            info.put("title", info.get("type"));
        }
    }

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String[] getDataPath() {
        // Rows are read from data/list/item in the response.
        return new String[] {"data", "list", "item"};
    }

    @Override
    protected String title() {
        return "审核列表";
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_topic_check_list);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_list;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bbs_topic;
    }

    @Override
    protected int getListReplaceId() {
        return R.id.list;
    }
}
