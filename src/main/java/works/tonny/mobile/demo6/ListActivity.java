/*
 * Base class for the ranking list screens. Each subclass supplies the URL, the path to the rows in
 * the response, the row layout, a title and the activity opened on tap. getData starts an
 * asynchronous XML request and reads the result as JSON. On success it caches the rows under a
 * per-class path and fills listFragment; on failure it shows rows from that cache. Refresh and
 * load-more both reach getData: refresh uses the subclass URL, and load-more goes through the
 * handler using the loadMoreUrl saved from the previous response.
 */
package works.tonny.mobile.demo6;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.AbstractListActivity;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.ListFragment;

public abstract class ListActivity extends AbstractListActivity {

    protected abstract Class getViewClass();
    protected abstract String[] getDataPath();
    protected abstract String getUrl();
    /**
     * Next-page URL, taken from data.menu.mproxyurl of the latest response. A blank or null value
     * means there are no more pages to load.
     */
    protected String loadMoreUrl;
    @Override
    protected int getListReplaceId() {
        return R.id.list;
    }

    @Override
    protected void beforeCreate() {
        super.beforeCreate();
    }

    @Override
    public ListFragment.OnRefreshListener getRefreshListener() {
        return new ListFragment.OnRefreshListener() {
            @Override
            public void refresh(List<IDLinkedHashMap> datas) {
                List<IDLinkedHashMap> lists = getData();
                if (lists != null) {
                    datas.addAll(lists);
                }
            }

            @Override
            public void cancelRefresh() {

            }
        };
    }

    @Override
    public ListFragment.OnLoadMoreListener getLoadMoreListener() {
        return new ListFragment.OnLoadMoreListener() {
            @Override
            public List<IDLinkedHashMap> loadMore(List<IDLinkedHashMap> datas) {
                // Hands the work to the handler instead of loading here. The empty list returned
                // means nothing is appended now; the next page is appended when its response
                // arrives.
                handler.sendEmptyMessage(2);
                return new ArrayList();
            }
        };
    }

    /**
     * Any message, whatever its what value, triggers a next-page load, or a toast saying the end
     * is reached when no URL is left. The handler is created with no Looper argument, so it uses
     * the looper of the thread that builds the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.info("载入更多");
            if (StringUtils.isNotBlank(loadMoreUrl)) getData(loadMoreUrl, true);
            else Toast.makeText(ListActivity.this, "已经到最后了", Toast.LENGTH_SHORT).show();
        }
    };

    protected abstract String title();

    @Override
    protected void onResume() {
        super.onResume();
        ActionBarWrapper ab = getActionBarWrapper();
        ab.setTitle(title());
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_list;
    }

    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        // With no view class, rows get no click listener at all.
        if (getViewClass() == null) return null;

        return (parent, view, position, id) -> {
            Map data = (Map) parent.getAdapter().getItem(position);
            // Passes the clicked row's map to the view activity through IntentUtils.
            IntentUtils.startActivity(this, getViewClass(), data);
        };
    }

    @Override
    protected List<IDLinkedHashMap> getData() {
        return getData(getUrl(), false);
    }

    protected List<IDLinkedHashMap> getData(String url, boolean isLoadMore) {
        Log.info(url);
        // There is one cache per subclass. For instance, KWPHActivity uses /KWPHActivity, and
        // load-more pages write to the same path as the first page.
        final String cachePath = "/" + getClass().getSimpleName();

            RequestTask task = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
            task.setRequestProcess(new RequestTask.RequestProcess() {
                @Override
                public void beforeRequest(HttpRequest httpRequest) {
                    listFragment.refreshing();
                }

                @Override
                public void execute(Object result) {
                    // The result is cast to JSONObject even though the request asks for XML, so
                    // the task must deliver the XML converted to JSON.
                    JSONObject json = (JSONObject)result;
                    // If s2m/body/tag holds a tag of type error, its value is shown as a toast and
                    // the screen closes before any rows are parsed.
                    if (json.has("s2m")) {
                        Map<String, Object> error = JsonParser.toObject(json, "s2m","body","tag");
                        if (error != null && "error".equals(error.get("type"))) {
                            Toast.makeText(ListActivity.this, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                    }
                    // Rows are read from the subclass data path, for example data/hjph/item.
                    List<Map<String, Object>> data = JsonParser.toList(json, getDataPath());
                    bindData(params -> {
                        requested(json, data);
                        Map<String,Object> menu = JsonParser.toObject(json, "data", "menu");
                        // loadMoreUrl is replaced only when the response has a menu object;
                        // otherwise it keeps its previous value.
                        if (menu != null) loadMoreUrl = (String) menu.get("mproxyurl");
                        try {
                            // The cache holds only the latest response. If the write fails, the
                            // error is printed and the rows are still shown.
                            IOUtils.cacheObject(data, FileUtils.getExternalCacheDir(cachePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        loadData(data);
                    });
                    Log.info("载入完成");
                }

                private void loadData(List data) {
                    // Load-more appends to the rows already shown, while a normal load clears them
                    // first. refreshed ends the refreshing state that beforeRequest started.
                    if (isLoadMore) {
                        listFragment.appendDatas(data);
                    } else {
                        listFragment.clearAllData();
                        listFragment.appendDatas(data);
                    }
                    listFragment.refreshed();
                }

                @Override
                public void executeFailure(int i) {
                    Toast.makeText(ListActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
                    // If reading the cache throws, the error is reported and loadData runs with
                    // null.
                    List datas = null;
                    try {
                        datas = (List) IOUtils.getCachedObject(FileUtils.getExternalCacheDir(cachePath));
                    } catch (Exception e) {
                        ExceptionHandler.handle(ListActivity.this, e);
                    }
                    loadData(datas);
                }
            });
            // Runs on the shared thread pool, so several lists, or a refresh and a load-more, can
            // be requesting at the same time.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Returns the adapter's rows as they stand before the request finishes, not the new
        // response.
        return listFragment.getmAdapter().getData();
    }

    /**
     * Hook for subclasses, called inside bindData with the whole response and the parsed rows,
     * before the rows are cached and shown.
     */
    protected void requested(JSONObject o, List<Map<String, Object>> data){}
}
