package works.tonny.mobile.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.IDLinkedHashMap;

/**
 * List of IDLinkedHashMap rows shown through a MultiViewAdapter. Pulling the list down at its top asks
 * the refresh listener for fresh rows; pulling it up at its end, or scrolling to its end, asks the
 * load-more listener for more. The rows live in the adapter, so they can be changed before the view
 * exists.
 */
public class ListFragment extends Fragment {
    /**
     * Pull distance in dp. It is turned into pixels with the screen density on each release, so 60
     * dp is 120 px at density 2.
     */
    private static final int PULL_DISTANCE_DP = 60;
    private MultiViewAdapter mAdapter;
    private final Map<Integer, MultiViewAdapter.OnClickListener> viewClickListeners = new HashMap<>();
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private ListView listView;
    private ProgressBar progressBar;
    private boolean refreshing;
    private boolean loadingMore;
    private float downY;
    /**
     * Vertical travel of the last finished gesture, positive when the finger moved down. The
     * scroll listener reads it to tell a fling toward the end.
     */
    private float lastDistance;

    /**
     * @param mapping row key to view id in the item layout, as MultiViewAdapter takes it
     */
    public static ListFragment newInstance(Context context, int itemLayout, Map<String, Integer> mapping) {
        ListFragment fragment = new ListFragment();
        // Only this factory makes the adapter. A fragment built another way keeps a null adapter,
        // and onCreateView then leaves the list without adapter or listeners.
        fragment.mAdapter = new MultiViewAdapter(context, new ArrayList<>(), itemLayout, mapping);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        // Keeps the spinner showing if refreshing() was called before the view existed.
        progressBar.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        listView = view.findViewById(R.id.list_view);
        if (mAdapter == null) return view;
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnTouchListener(this::onTouch);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView v, int state) {
                // A fling that coasts to the end loads more. This needs the last gesture to have
                // moved up and the list to be unable to scroll further down.
                if (state == SCROLL_STATE_IDLE && lastDistance < 0 && !v.canScrollVertically(1)) loadMore();
            }

            @Override
            public void onScroll(AbsListView v, int first, int visible, int total) {
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView = null;
        progressBar = null;
    }

    /**
     * Returns false so the ListView still scrolls and handles clicks itself.
     */
    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                lastDistance = 0;
                break;
            case MotionEvent.ACTION_UP:
                lastDistance = event.getRawY() - downY;
                float pull = PULL_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
                // A pull down counts only while the list is at its top.
                if (lastDistance > 0 && !v.canScrollVertically(-1)) {
                    if (lastDistance > pull) refresh();
                    else if (lastDistance > ViewConfiguration.get(v.getContext()).getScaledTouchSlop() && refreshListener != null) {
                        refreshListener.cancelRefresh();
                    }
                } else if (lastDistance < -pull && !v.canScrollVertically(1)) {
                    loadMore();
                }
                break;
        }
        return false;
    }

    /**
     * Gives the refresh listener an empty list; rows it puts there replace the shown ones. The spinner
     * stays only if the listener started a request that called refreshing().
     */
    private void refresh() {
        if (refreshListener == null) return;
        // Cleared first, so only a refreshing() call made during the listener's refresh keeps the
        // spinner up.
        refreshing = false;
        List<IDLinkedHashMap> datas = new ArrayList<>();
        refreshListener.refresh(datas);
        // An empty list leaves the shown rows in place.
        if (!datas.isEmpty()) {
            mAdapter.getData().clear();
            appendDatas(datas);
        }
        if (!refreshing) refreshed();
    }

    /**
     * Asks once for more rows until rows arrive or a refresh ends; returned rows are appended.
     */
    private void loadMore() {
        // loadingMore blocks repeat requests until appendDatas or refreshed clears it. An empty
        // list never asks for more.
        if (loadMoreListener == null || loadingMore || mAdapter == null || mAdapter.getCount() == 0) return;
        loadingMore = true;
        List<IDLinkedHashMap> more = loadMoreListener.loadMore(mAdapter.getData());
        // An empty answer leaves loadingMore set, so no new request goes out until rows are
        // appended or a refresh ends.
        if (more != null && !more.isEmpty()) appendDatas(more);
    }

    public void refreshing() {
        refreshing = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    public void refreshed() {
        refreshing = false;
        // Also reopens load-more, so a failed load can be asked for again after a refresh.
        loadingMore = false;
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /**
     * Adds the rows at the end; plain maps are copied into IDLinkedHashMaps. Null adds nothing.
     */
    public void appendDatas(List data) {
        // Cleared even when data is null, so a load that brought nothing can be retried.
        loadingMore = false;
        if (data == null) return;
        for (Object row : data) {
            // Each row must be an IDLinkedHashMap or a Map; any other object throws
            // ClassCastException.
            mAdapter.getData().add(row instanceof IDLinkedHashMap ? (IDLinkedHashMap) row : IDLinkedHashMap.parse((Map) row));
        }
        mAdapter.notifyDataSetChanged();
    }

    public void clearAllData() {
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
    }

    public MultiViewAdapter getmAdapter() {
        return mAdapter;
    }

    public IDLinkedHashMap data(int index) {
        return mAdapter.getData().get(index);
    }

    public void remove(int index) {
        mAdapter.getData().remove(index);
        mAdapter.notifyDataSetChanged();
    }

    public int size() {
        return mAdapter.getData().size();
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Calls the listener when the view with this id inside a row is clicked.
     */
    public void setViewClickListener(int viewId, MultiViewAdapter.OnClickListener listener) {
        viewClickListeners.put(viewId, listener);
        // The whole map is handed over each time, so listeners set for other ids stay.
        mAdapter.setViewClickListener(viewClickListeners);
    }

    public void setRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        // Set before the view exists, the listener is applied in onCreateView.
        if (listView != null) listView.setOnItemClickListener(itemClickListener);
    }

    public interface OnRefreshListener {
        /**
         * @param datas empty; rows added to it replace the shown ones
         */
        void refresh(List<IDLinkedHashMap> datas);

        /**
         * The user began to pull down but let go too early.
         */
        void cancelRefresh();
    }

    public interface OnLoadMoreListener {
        /**
         * @param datas the rows shown now
         * @return rows to append, or an empty list when they come later through appendDatas
         */
        List<IDLinkedHashMap> loadMore(List<IDLinkedHashMap> datas);
    }
}
