package works.tonny.mobile;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.apps.tools.http.RequestTask;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.utils.ListViewModel;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.LoadMoreView;
import works.tonny.mobile.common.widget.PullToRefreshView;
import works.tonny.mobile.common.widget.RecyclerViewHolder;

/**
 * List screen over a RecyclerView of typed items: it loads getUrl() (XML, GET), turns every
 * data/list/item into an item through parseItem and binds it through bind. Pulling down reloads;
 * scrolling to the end loads the next page that data/menu/mproxyurl names.
 */
public abstract class ListActivity2<T> extends AbstractActivity {
    protected BaseRecyclerAdapter<T> mAdapter;
    protected ListViewModel<T> viewModel;
    /**
     * Set by every response, the first page included. Null or blank means there is no further
     * page.
     */
    private String loadMoreUrl;

    protected abstract String getUrl();

    protected abstract T parseItem(Map<String, Object> map);

    protected abstract void bind(RecyclerViewHolder holder, int position, T item);

    protected abstract int getItemLayout();

    protected abstract BaseRecyclerAdapter.OnItemClickListener getItemClickListener();

    protected abstract BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener();

    /**
     * The layout must hold the views the four getters below find.
     */
    protected int getContentLayout() {
        return R.layout.activity_list2;
    }

    protected RecyclerView getRecyclerView() {
        return findViewById(R.id.top_list);
    }

    protected LoadMoreView getLoadMoreView() {
        return findViewById(R.id.load_more_view);
    }

    protected PullToRefreshView getRefreshView() {
        return findViewById(R.id.pull_layout);
    }

    /**
     * The scroll view around the list, watched for pull-down and for reaching the end.
     */
    protected View getScrollView() {
        return findViewById(R.id.scrollView);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void create() {
        setContentView(getContentLayout());
        // The activity's label is the title; a subclass may set another one.
        getActionBarWrapper().setTitle(String.valueOf(getTitle()));
        // Starts without data; the view model's observer fills it.
        mAdapter = new BaseRecyclerAdapter<T>(this, null) {
            @Override
            public int getItemLayoutId(int viewType) {
                return getItemLayout();
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position, T item) {
                bind(holder, position, item);
            }
        };
        mAdapter.setOnItemClickListener(getItemClickListener());
        mAdapter.setOnItemLongClickListener(getItemLongClickListener());
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The scroll view around the list does the scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(mAdapter);

        View scrollView = getScrollView();
        PullToRefreshView refreshView = getRefreshView();
        // A layout without these views just lacks pull-to-refresh or load-more.
        if (refreshView != null && scrollView != null) {
            refreshView.bindView(scrollView);
            refreshView.setOnloadListener(this::refresh);
        }
        LoadMoreView loadMoreView = getLoadMoreView();
        if (loadMoreView != null && scrollView != null) {
            loadMoreView.bindView(scrollView);
            loadMoreView.setOnloadMoreListener(this::loadMore);
        }

        // ListViewModel is requested raw; this unchecked cast is why create() suppresses warnings.
        viewModel = new ViewModelProvider(this).get(ListViewModel.class);
        viewModel.observe(this, new ListViewModel.ListObserver<T>() {
            @Override
            public void onChange(List<T> data) {
                mAdapter.setData(data);
            }

            @Override
            public void onAppend(List<T> data) {
                mAdapter.append(data);
            }

            @Override
            public void onDelete(int position) {
                mAdapter.delete(position);
            }

            // Prepend and single-item events are ignored; only setList, appendList and delete
            // reach the adapter.
            @Override
            public void onPrepend(List<T> data) {
            }

            @Override
            public void onPrepend(T data) {
            }

            @Override
            public void onAppend(T data) {
            }
        });
        refresh();
    }

    /**
     * Loads the first page again.
     */
    protected void refresh() {
        request(getUrl(), true);
    }

    private void loadMore() {
        // With no next page, the spinners stop and an end-of-list toast is shown.
        if (StringUtils.isBlank(loadMoreUrl)) {
            loaded();
            Toast.makeText(this, "已经到最后了", Toast.LENGTH_SHORT).show();
        } else {
            request(loadMoreUrl, false);
        }
    }

    /**
     * @param head true for the first page, whose items replace the list; false for a next page,
     *             whose items are appended
     */
    protected void request(String url, boolean head) {
        RequestTask task = new RequestTask(url, HttpRequest.Method.Get, HttpRequest.DataType.XML);
        task.setRequestProcess(new RequestTask.RequestProcess() {
            @Override
            public void execute(Object result) {
                // A result that is not a JSONObject throws ClassCastException.
                JSONObject json = (JSONObject) result;
                // Errors come back under s2m/body/tag with type "error": the message is shown and
                // the screen closed.
                Map<String, Object> error = JsonParser.toObject(json, "s2m", "body", "tag");
                if (error != null && "error".equals(error.get("type"))) {
                    Toast.makeText(ListActivity2.this, (String) error.get("value"), Toast.LENGTH_SHORT).show();
                    // Returns early, so the list and loadMoreUrl stay as they were.
                    finish();
                    return;
                }
                handleResponse(json, head);
                List<T> list = new ArrayList<>();
                List<Map<String, Object>> items = JsonParser.toList(json, "data", "list", "item");
                for (Map<String, Object> map : items) {
                    T item = parseItem(map);
                    // Items that parseItem maps to null are dropped.
                    if (item != null) list.add(item);
                }
                Map<String, Object> menu = JsonParser.toObject(json, "data", "menu");
                // A missing menu or mproxyurl ends paging.
                loadMoreUrl = menu == null ? null : (String) menu.get("mproxyurl");
                afterLoaded(json);
                if (head) viewModel.setList(list);
                else viewModel.appendList(list);
                // Stops the spinners only after the items reach the view model.
                loaded();
            }

            @Override
            public void executeFailure(Object errors) {
                Toast.makeText(ListActivity2.this, "无法连接服务器", Toast.LENGTH_SHORT).show();
                loaded();
            }
        });
        // On the thread pool, a refresh and a load-more can overlap. Whichever finishes last sets
        // loadMoreUrl.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loaded() {
        // Each getter looks the view up again.
        if (getRefreshView() != null) getRefreshView().loaded();
        if (getLoadMoreView() != null) getLoadMoreView().loaded();
    }

    /**
     * Called with every response before its items are read.
     */
    protected void handleResponse(JSONObject response, boolean head) {
    }

    /**
     * Called with every response after its items are read, before they are shown.
     */
    protected void afterLoaded(JSONObject json) {
    }
}
