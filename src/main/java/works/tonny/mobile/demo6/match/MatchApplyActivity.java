/*
 * Lists matches the user can apply for, and opens ApplyActivity with the tapped item's data.
 * getData immediately returns any list cached on disk by an earlier load, or an empty list, while
 * a background request fetches the current one. When that request succeeds, the callback
 * overwrites the cache file and replaces the fragment's rows. A server error tag shows its message
 * and closes the screen, and a connection failure shows a toast. beforeCreate must register the
 * item-key-to-view mappings that the rows use.
 */
package works.tonny.mobile.demo6.match;

import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

public class MatchApplyActivity extends ListActivity implements Authed {

    @Override
    protected String title() {
        return "申请参赛";
    }

    @Override
    protected void beforeCreate() {
        // Each key names a field in an item map and is bound to the given view id in
        // item_match_index_grid rows.
        addMapping("image", R.id.list_item_image);
        addMapping("title", R.id.list_item_title);
        addMapping("date", R.id.match_date);
        addMapping("time", R.id.match_time);
        addMapping("addr", R.id.match_addr);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_list;
    }

    @Override
    protected String[] getDataPath() {
        // An empty data path and a null URL hand loading over to the getData override below.
        return new String[0];
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_matchapply_list;
    }

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String getUrl() {
        return null;
    }

    /**
     * The cached list is the initial content; fresh data arrives later through the callback.
     */
    @Override
    protected List<IDLinkedHashMap> getData() {
        final String url = Application.getUrl(R.string.url_match_apply_list);
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                JSONObject jsonObject = (JSONObject) data;

                Map<String, Object> tag = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (tag != null) {
                    if ("error".equals(tag.get("type"))) {
                        Toast.makeText(MatchApplyActivity.this, (String)tag.get("value"), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                // Items are read from data/match/item and kept as a raw list so they can be cached
                // and appended as-is.
                final ArrayList matches = JsonParser.toList(jsonObject, "data", "match", "item");
                try {
                    // Writing the cache before touching the list lets the next launch show these
                    // items at once; a failed write is only logged and the rows still refresh.
                    IOUtils.cacheObject(matches, FileUtils.getExternalCacheDir("/match_apply"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The rows are cleared first so the fresh items replace the cached ones instead of
                // being added after them.
                listFragment.clearAllData();
                listFragment.appendDatas(matches);
                listFragment.refreshed();
            }

            @Override
            public void executeFailure(int errorCode) {
                // A failed request leaves whatever cached rows were already shown.
                Toast.makeText(MatchApplyActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
            }
        });

        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Any failure to read the cache, including no cache file yet, is caught and leaves cached
        // as null.
        List cached = null;
        try {
            cached = (List) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/match_apply"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // With no usable cache the screen starts with an empty list.
        return cached == null ? new ArrayList<IDLinkedHashMap>() : (List<IDLinkedHashMap>)cached;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // The tapped row's item map is passed to ApplyActivity through IntentUtils.
        return (parent, view, position, id) -> {
            IntentUtils.startActivity(MatchApplyActivity.this, ApplyActivity.class,
                    (Map<String, Object>)parent.getItemAtPosition(position));
        };
    }
}
