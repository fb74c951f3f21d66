/*
 * Shows a list of TopItem entries loaded from a URL passed in the launching intent, with a header
 * showing a user's face, name, fan count and like count taken from the same response.
 * ListActivity2 runs the loading and list plumbing. This class supplies the URL, turns each row
 * map into a TopItem, and looks up its views lazily by id. Row binding is delegated to a
 * TopItemBaseRecycleAdapter that is created in afterLoaded, so bind depends on afterLoaded having
 * run first. Tapping a row opens whichever screen TopicViewActivity.viewClass picks for that item.
 */
package works.tonny.mobile.demo6.bbs;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.LoadMoreView;
import works.tonny.mobile.common.widget.PullToRefreshView;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.TopItem;

public class FollowDetailActivity extends ListActivity2<TopItem> {

    private RecyclerView mRecyclerView;
    private LoadMoreView loadMoreView;
    private PullToRefreshView pullToRefreshView;
    private TopItemBaseRecycleAdapter topItemBaseRecycleAdapter;
    View scrollView;

    @Override
    protected String getUrl() {
        // The caller must put the list URL under the "url" extra; if it is absent, getStringExtra
        // returns null.
        return getIntent().getStringExtra("url");
    }

    @Override
    protected TopItem parseItem(Map<String, Object> map) {
        TopItem topItem = new TopItem();
        topItem.parse(map);
        return topItem;
    }

    @Override
    protected void afterLoaded(JSONObject jsonObject) {
        // The header fields come from the object at data → mybbs → item. Each value is cast to
        // String, so the response must carry img, nickname, fans and likes as strings.
        Map<String, Object> data = JsonParser.toObject(jsonObject, "data", "mybbs", "item");
        activityHelper.setImage(R.id.user_face, (String) data.get("img"));
        activityHelper.setText(R.id.user_name, (String) data.get("nickname"));
        activityHelper.setText(R.id.fans_count, (String) data.get("fans"));
        activityHelper.setText(R.id.like_count, (String) data.get("likes"));

        // The adapter gets a null list because only its bindData is used, and the rows themselves
        // stay in the base class's mAdapter.
        topItemBaseRecycleAdapter = new TopItemBaseRecycleAdapter(this, null);
    }


    @Override
    protected RecyclerView getRecyclerView() {
        // The view is looked up once and cached, so repeated calls from the base class cost
        // nothing after the first.
        if(mRecyclerView == null)
            mRecyclerView = (RecyclerView) findViewById(R.id.top_list);
        return mRecyclerView;
    }

    @Override
    protected LoadMoreView getLoadMoreView() {
        if(loadMoreView == null)
            loadMoreView = (LoadMoreView) findViewById(R.id.load_more_view);
        return loadMoreView;
    }

    @Override
    protected PullToRefreshView getRefreshView() {
        if(pullToRefreshView == null)
            pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_layout);
        return pullToRefreshView;
    }

    @Override
    protected View getScrollView() {
        if(scrollView == null) {
            scrollView = findViewById(R.id.scrollView);
        }
        return scrollView;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The clicked item is passed whole under the key "data", which is how the topic
                // view screens receive a TopItem.
                TopItem item = mAdapter.getItem(position);
                Map<String, Object> data = new HashMap<>();
                data.put("data", item);
                IntentUtils.startActivity(FollowDetailActivity.this, TopicViewActivity.viewClass(item), data);
            }
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected void bind(RecyclerViewHolder vh, int position, TopItem item) {
        topItemBaseRecycleAdapter.bindData(vh, position, item);
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_follow_detail;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_bbs_top;
    }
}
