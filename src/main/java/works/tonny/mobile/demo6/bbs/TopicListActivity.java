/*
 * Shows the topics of one forum column, with a title-or-author search bar and an optional write
 * menu. The intent's "url" is the first request URL and supplies the ID used when writing a post.
 * Searches rebuild requestUrl, which getUrl returns, and reload with getData. Each loaded page
 * sets loadMoreUrl and the posting flag and adds the top marker to rows. Tapping a row parses it
 * into a TopItem and opens the view class chosen by TopicViewActivity.viewClass.
 */
package works.tonny.mobile.demo6.bbs;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class TopicListActivity extends ListActivity implements Authed {
    private String requestUrl;
    private String url;
    /**
     * Set from the server's "iscreate" on each page and read by onCreateOptionsMenu.
     */
    private boolean iscreate;
    /**
     * Text after the last "id=" in url. It is sent as columnId when a new post is written.
     */
    private String id;
    /**
     * The "id" extra, placed in every search URL.
     */
    private String columnId;

    @Override
    protected void beforeCreate() {
        addMapping("name", R.id.list_item_title);
        addMapping("date", R.id.match_date);
        addMapping("num", R.id.match_reply);
        addMapping("nickname", R.id.match_nick);
        addMapping("img", R.id.list_item_image);
        addMapping("top", R.id.top);
        addMapping("updateMember", R.id.match_updatemember);

        // requestUrl is the one actually requested; searches rebuild it while url keeps the intent
        // value.
        url = getIntent().getStringExtra("url");
        requestUrl = url;
        // substringAfterLast uses the last "id=", so "list?id=7" gives "7".
        id = StringUtils.substringAfterLast(url, "id=");
        columnId = getIntent().getStringExtra("id");
        // The spinner labels themselves decide which query parameter a search uses, so the strings
        // compared in the click handler must match these.
        Spinner spinner = findViewById(R.id.search_spinner);
        List<String> dataList = new ArrayList<>();
        dataList.add("标题");
        dataList.add("作者");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(TopicListActivity.this,
            R.layout.item_query_spinner, dataList);
        adapter.setDropDownViewResource(R.layout.item_query_spinner_dropdown);

        spinner.setAdapter(adapter);
        activityHelper.setOnClickHandler(R.id.bnt_search, view ->{
            String queryText = ((TextView)findViewById(R.id.qzcx)).getText().toString();
            String selectedItem = spinner.getSelectedItem().toString();
            // An empty query shows a toast and sends no request.
            if (StringUtils.isEmpty(queryText)){
                Toast.makeText(this, "请输入查询条件", Toast.LENGTH_SHORT).show();
                return;
            }
            if ("标题".equals(selectedItem)){
                // Everything up to the first "?" is kept and the query is rebuilt. For example
                // "list?id=7&title=a" with columnId 7 and query "b" becomes "list?id=7&title=b".
                // This replaces any earlier search.
                requestUrl = StringUtils.substringBefore(this.requestUrl, "?") + "?id=" + columnId + "&title=" + queryText;
            }
            if ("作者".equals(selectedItem)){
                requestUrl = StringUtils.substringBefore(this.requestUrl, "?") + "?id=" + columnId + "&cardnickname=" + queryText;
            }
            // getData reloads the list through getUrl, which now returns the rebuilt requestUrl.
            getData();
        });
    }

    @Override
    protected String title() {
        return getIntent().getStringExtra("name");
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return (parent, view, position, id) ->{
            Map<String, Object> item = (Map<String, Object>) parent.getItemAtPosition(position);
            TopItem topItem = new TopItem();
            topItem.parse(item);
            Map<String, Object> data = new HashMap<>();
            data.put("data", topItem);
            IntentUtils.startActivity(TopicListActivity.this, TopicViewActivity.viewClass(topItem), data);
        };
    }

    protected void requested(JSONObject result, List<Map<String, Object>> list) {
        super.requested(result, list);
        Map<String, Object> pageData = JsonParser.toObject(result, "data", "menu");
        loadMoreUrl = (String) pageData.get("mproxyurl");
        // The assignment sets iscreate on every page. The menu is invalidated only when it is
        // true, so onCreateOptionsMenu runs again and inflates the write item.
        if ( iscreate  = "1".equals(pageData.get("iscreate")))
            this.invalidateOptionsMenu();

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
        return new String[] {"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return requestUrl;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu stays empty until a page has set iscreate.
        if (iscreate)
            inflater.inflate(R.menu.menu_topic_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.write){
            new AlertDialog.Builder(this)
                .setTitle("提示内容")
                .setMessage("交互式网站信息发布必须“审核”后方可显示，工作人员会尽快对您发布的帖子进行审核。")
                .setPositiveButton("确定", (dialog, which) -> {
                    Map<String, String> data = new HashMap<>();
                    // The "columnId" extra carries id (taken from url), not the columnId field.
                    data.put("columnId", id);
                    IntentUtils.startActivity(TopicListActivity.this, ReplyActivity.class, data);
                }).show();
        }
        // The superclass is still called after the write dialog is shown.
        return super.onOptionsItemSelected(item);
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
    protected int getListReplaceId() {
        return R.id.list;
    }
}
