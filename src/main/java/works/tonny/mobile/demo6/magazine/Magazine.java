/*
 * Lists magazine issues in a two-column image grid and opens one issue on tap. On creation it
 * first shows the list and year string cached on external storage, then always requests a fresh
 * list from the server. A successful response is cached and replaces the grid data; an error tag
 * shows its message and closes the screen. The comma-separated years string feeds the options
 * menu, and picking a year repeats the request with that year as a query parameter. The menu is
 * rebuilt through invalidateOptionsMenu whenever years may have changed.
 */
package works.tonny.mobile.demo6.magazine;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.FileUtils;
import works.tonny.mobile.common.utils.IOUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.LoadingDialog;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class Magazine extends AbstractActivity implements Authed {
    private GridView mGridView;
    private ImageAdapter mImageAdapter;
    /**
     * Comma-separated year labels, e.g. "2014,2015" gives two menu items titled 2014 and 2015;
     * null means no menu items.
     */
    private String years;

    private FileUtils fileUtils;
    private Handler handler = new Handler();

    @Override
    protected void create() {
        setContentView(R.layout.activity_magazine);
        mGridView = (GridView) findViewById(R.id.gridView);
        mImageAdapter = new ImageAdapter(this, mGridView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item's map is handed to IntentUtils; MagazineViewActivity reads its
                // "name" and "url" extras.
                startActivity(IntentUtils.newInstance(Magazine.this, MagazineViewActivity.class, (Map) mImageAdapter.getItem(position)));
            }
        });
        mGridView.setAdapter(mImageAdapter);

        // Cached data is shown before the network call so the grid is filled at once; the cast is
        // unchecked, so the cache must hold a list of string maps.
        List<Map<String, String>> cachedData = (List<Map<String, String>>) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/magazine"));
        years = (String) IOUtils.getCachedObject(FileUtils.getExternalCacheDir("/magazine_years"));
        if (cachedData != null) {
            mImageAdapter.setData(cachedData);
            // Forces onCreateOptionsMenu to run again so the cached years show up.
            invalidateOptionsMenu();
        }

        // The request is sent even when cached data exists, so the cache is only a first view.
        request(CSVApplication.getUrl(R.string.url_magazine));

        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle("德牧之窗").setDisplayHomeAsUpEnabled(true);

    }

    private void request(String url) {
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            // One dialog per request; it is shown before sending and dismissed in both execute and
            // the status-code failure.
            private LoadingDialog loadingDialog = LoadingDialog.newInstance(Magazine.this);

            public void beforeRequest(HttpRequest request) {
                loadingDialog.show();
            }

            public void execute(Object response) {
                loadingDialog.dismiss();
                JSONObject jsonObject = (JSONObject) response;
                // An error reply is recognised by s2m/body/tag with type "error"; its value is the
                // message shown.
                Map<String, Object> tag = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (tag != null && "error".equals(tag.get("type"))) {
                    Toast.makeText(Magazine.this, (String) tag.get("value"), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    ArrayList<Map<String, String>> arrayList = JsonParser.toList(jsonObject, "data", "list", "item");
                    Map<String, Object> map = JsonParser.toObject(jsonObject, "data", "menu");
                    years = (String) map.get("years");
                    try {
                        // The cache is written before the grid is updated; an IOException is only
                        // printed, so the fresh list is still shown.
                        IOUtils.cacheObject(arrayList, FileUtils.getExternalCacheDir("/magazine"));
                        IOUtils.cacheObject(years, FileUtils.getExternalCacheDir("/magazine_years"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mImageAdapter.setData(arrayList);
                    invalidateOptionsMenu();
                }
            }

            // Called with an HTTP status code when the server can't be reached or answers with a
            // failure code.
            public void executeFailure(int statusCode) {
                loadingDialog.dismiss();
                Toast.makeText(Magazine.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void executeFailure(Object response) {
                // Any problem reading the error body, including a missing tag, is caught and
                // printed, so this path never throws.
                try {
                    Map<String, Object> map = JsonParser.toObject((JSONObject) response, "s2m", "body", "tag");
                    Toast.makeText(Magazine.this, (CharSequence) map.get("value"), Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first because invalidateOptionsMenu calls this again and items would otherwise
        // pile up.
        menu.clear();
        if (years == null) {
            return true;
        }
        String[] yearList = years.split(",");
        for (int i = 0; i < yearList.length; i++) {
            // Group, id and order are all the index, so year items get ids 0, 1, 2 and so on.
            menu.add(i, i, i, yearList[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Year items have ids below 100; the Up button's id android.R.id.home is far larger and
        // falls through to super. Picking the second of "2014,2015" requests the magazine URL plus
        // "?years=2015".
        if (item.getItemId() < 100) {
            request(CSVApplication.getUrl(R.string.url_magazine) + "?years=" + item.getTitle());
        }
        return super.onOptionsItemSelected(item);
    }
}
