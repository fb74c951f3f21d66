/*
 * Builds the match home screen: a row of three icon shortcuts, two grid lists for the inland and
 * outland match sets, and a link to the full match list. onCreate adds the icon fragment and both
 * lists in one fragment transaction, then starts a background GET request. Its callback either
 * shows the server's error text and closes the screen, or fills both lists from the response. The
 * two DataViewV4 fields are what connect onCreate to that later callback, so they must be assigned
 * before the request starts.
 */
package works.tonny.mobile.demo6.match;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.ActivityHelper;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.common.widget.DataViewV4;
import works.tonny.mobile.common.widget.ImageIconGroupFragment;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

@Deprecated
public class MatchActivity extends AbstractActivity implements Authed {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match);

        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle("赛事");
        actionBarWrapper.setDisplayHomeAsUpEnabled(true);

        // A single transaction holds the icon row and both lists and is committed once after all
        // three replacements.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ArrayList<ImageIconGroupFragment.Entity> entities = new ArrayList<>();
        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_apply_match, "申请参赛",
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startActivity(MatchActivity.this, MatchApplyActivity.class);
            }
        }));

        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_match_mine, "我的参赛",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentUtils.startActivity(MatchActivity.this, UserMatchActivity.class);
                    }
                }));

        entities.add(new ImageIconGroupFragment.Entity(R.drawable.ic_match_result, "比赛成绩",
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtils.startActivity(MatchActivity.this, MatchResultActivity.class);
            }
        }));

        ImageIconGroupFragment icons = new ImageIconGroupFragment();
        // The icon row height is given as 80 and converted by DipUtils before being passed to the
        // fragment.
        int height = DipUtils.dip2px(80);
        icons.init(entities, 3, height, true, false);
        ft.replace(R.id.match_icons, icons);

        // Both lists start empty and stay empty until the request callback refreshes them.
        inList = DataViewV4.newInstance(new ArrayList<>(), R.layout.item_match_index_grid);
        // Keys are field names in each item map and values are view ids inside
        // item_match_index_grid; the same map serves both lists.
        Map<String, Integer> map = new HashMap<>();
        map.put("image", R.id.list_item_image);
        map.put("title", R.id.list_item_title);
        map.put("date", R.id.match_date);
        map.put("time", R.id.match_time);
        map.put("addr", R.id.match_addr);
        inList.setMapping(map);
        ft.replace(R.id.list_guonei, inList);

        outList = DataViewV4.newInstance(new ArrayList<>(), R.layout.item_match_index_grid);
        outList.setMapping(map);
        ft.replace(R.id.list_guoji, outList);

        // commitAllowingStateLoss does not throw if the activity state was already saved; in that
        // case the transaction may be lost on restore.
        ft.commitAllowingStateLoss();

        this.activityHelper.setOnClickHandler(R.id.ssbd, view -> {
            IntentUtils.startActivity(MatchActivity.this, MatchListActivity.class);
        });

        // The request is created after both list fields are assigned, so the callback never sees
        // them unset.
        final String url = CSVApplication.getUrl(R.string.url_match);
        RequestTask requestTask = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        requestTask.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object data) {
                super.execute(data);
                // The callback treats the response as a JSONObject and reads it by key paths.
                JSONObject jsonObject = (JSONObject) data;

                // If the response carries an s2m/body/tag entry whose type is "error", its value
                // is shown as a toast and the screen closes without refreshing either list.
                Map<String, Object> tag = JsonParser.toObject(jsonObject, "s2m", "body", "tag");
                if (tag != null) {
                    if ("error".equals(tag.get("type"))) {
                        Toast.makeText(MatchActivity.this, (String)tag.get("value"), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                }
                // Items come from data/inland/item for the first list and data/outland/item for
                // the second.
                final ArrayList<Map<String, Object>> inland = JsonParser.toList(jsonObject, "data", "inland", "item");
                final ArrayList<Map<String, Object>> outland = JsonParser.toList(jsonObject, "data", "outland", "item");

                inList.refresh(inland);
                outList.refresh(outland);
            }
        });

        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Assigned in onCreate and read later from the request callback.
     */
    private DataViewV4 inList, outList;
}
