/*
 * Shows goods for sale, first from a disk cache and then from a server response that replaces
 * them, and offers an options menu of species filters built from that same response. getData
 * starts an asynchronous GET and returns the cached list at once. When the response arrives, its
 * callback fills menus, rebuilds the options menu, rewrites the cache and replaces the list
 * fragment's data. Picking a species item changes url and calls getData again, so the next
 * response reloads the list for that species.
 */
package works.tonny.mobile.demo6.mall;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

public class MallActivity extends ListActivity implements Authed {
    /**
     * Request address that getData reads through getUrl. It starts as the plain sale address and
     * gets a speciesId query once a menu item is picked.
     */
    private String url;
    /**
     * Species title to species id, in the order the server sent them, so the options menu shows
     * them in that order.
     */
    private Map<String, String> menus = new LinkedHashMap<>();

    @Override
    protected void beforeCreate() {
        // Links each item field key to the view in the sale_item layout that shows it.
        addMapping("image", R.id.list_item_image);
        addMapping("title", R.id.list_item_title);
        addMapping("no", R.id.sale_no);
        addMapping("kc", R.id.sale_kc);
        addMapping("cjl", R.id.sale_cjl);
        addMapping("scjg", R.id.sale_scjg);
        addMapping("hyj", R.id.sale_hyj);

        this.url = Application.getUrl(R.string.url_sale);
    }

    @Override
    protected Class getViewClass() {
        return GoodsActivity.class;
    }

    @Override
    protected List<IDLinkedHashMap> getData() {
        // The callbacks below run when this task finishes; getData itself does not wait for them.
        RequestTask task = new RequestTask(getUrl(), HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            final LoadingDialog loadingDialog = LoadingDialog.newInstance(MallActivity.this);

            @Override
            public void beforeRequest(HttpRequest request) {
                loadingDialog.show();
            }

            @Override
            public void execute(Object result) {
                loadingDialog.dismiss();

                JSONObject jo = (JSONObject) result;

                // 错误处理
                Map<String, Object> error = JsonParser.toObject(jo, "s2m", "body", "tag");
                // A server error tag shows its message and closes the screen instead of binding
                // anything.
                if (error != null && "error".equals(error.get("type"))) {
                    Toast.makeText(MallActivity.this, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                final List<Map<String, Object>> list = JsonParser.toList(jo, "data", "goods", "item");
                final List<Map<String, Object>> menuList = JsonParser.toList(jo, "data", "menu");

                // menus is cleared first, so each response fully replaces the species filters
                // instead of adding to them.
                bindData(params -> {
                    menus.clear();
                    Log.info(result);
                    if (menuList.size() > 0) {
                        // Only the first menu entry is read. Its speciesId is split on ';' and
                        // each part on its first ','. For "a,X;b,Y" menus becomes X→a and Y→b: the
                        // title is after the comma and the id before it.
                        String speciesId = (String) menuList.get(0).get("speciesId");
                        if (StringUtils.isNotEmpty(speciesId)) {
                            for (String s : speciesId.split(";")) {
                                menus.put(StringUtils.substringAfter(s, ","), StringUtils.substringBefore(s, ","));
                            }
                        }
                    }
                    // Makes the system call onCreateOptionsMenu again, so the menu matches the new
                    // entries.
                    MallActivity.this.invalidateOptionsMenu();
                    try {
                        // 缓存数据
                        IOUtils.cacheObject(list, FileUtils.getExternalCacheDir("/goods"));
                    } catch (IOException e) {
                        ExceptionHandler.handle(e);
                    }

                    // 重新绑定数据
                    listFragment.clearAllData();
                    // Clearing first means the cached rows shown at start are replaced, not
                    // appended to.
                    listFragment.appendDatas(list);
                    listFragment.refreshed();
                });

            }

            @Override
            public void executeFailure(int responseCode) {
                loadingDialog.dismiss();
                Toast.makeText(MallActivity.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
            }
        });
        // Runs on the shared thread pool, so this call returns right away with the cached list.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        List<IDLinkedHashMap> list;
        try {
            // 获取缓存数据
            list = (List<IDLinkedHashMap>) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/goods"));
        } catch (Exception e) {
            // A missing or unreadable cache counts as no data; the empty list below still lets the
            // screen open before the response.
            list = null;
            ExceptionHandler.handle(e);
        }
        if (list == null) {
            list = new ArrayList<>();
        }

        return list;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "goods", "item"};
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt from menus on each call; an empty map gives an empty menu.
        menu.clear();
        int i = 0;
        for (Map.Entry<String, String> entry : menus.entrySet()) {
            // Arguments are evaluated left to right. For the first entry the group is 0, the id 1
            // and the order 2, and i ends at 3; the next entry gets group 3, id 4 and order 5. The
            // k-th entry, counting from 0, has id 3k+1.
            menu.add(i, i += 1, i += 1, entry.getKey());
            i += 1;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids below 100 are treated as species items, which covers entries 0 to 32 (ids 1 to 97);
        // any other id goes to the superclass.
        if (item.getItemId() < 100) {
            CharSequence title = item.getTitle();
            // menus.get(title) turns the shown title back into its id. getData's return value is
            // not needed here, because the response callback rebinds the list.
            this.url = Application.getUrl(R.string.url_sale) + "?speciesId=" + menus.get(title);
            getData();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.sale_item;
    }

    @Override
    protected String title() {
        return "商城";
    }
}
