/*
 * A platform Fragment that shows IDLinkedHashMap items as plain child views of one inflated
 * container, not as a recycling list. newInstance packs the data and the item layout id into the
 * arguments bundle, and onCreate reads them back. The first onCreateView builds a MultiViewAdapter
 * from the key-to-view-id mapping and calls refresh, which asks the adapter for each row's view
 * and attaches it with a click listener that knows the row index. The container, adapter and
 * mapping are built once and returned again if the view is requested later. refresh needs
 * onCreateView to have run, because it uses both the adapter and the container.
 */
package works.tonny.mobile.common.widget;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.demo6.R;

/**
 * 简单的数据显示工具
 *
 */
public class DataView extends Fragment {
    private static final String DATA = "data";
    private static final String ITEM_LAYOUT_ID = "itemLayoutId";
    private List<IDLinkedHashMap> data;
    private int itemLayoutId;
    private ViewGroup view;
    private MultiViewAdapter mAdapter;
    private Map<String, Integer> mapping;
    private ItemClickListener itemClickListener;
    /**
     * Per-child click listeners keyed by view id; the map is handed to the adapter when
     * onCreateView creates it.
     */
    private Map<Integer, MultiViewAdapter.OnClickListener> viewClickListener = new HashMap<>();

    /**
     * @param data       数据
     * @param itemLayout 项目布局
     */
    public static DataView newInstance(Object data, int itemLayout) {
        DataView fragment = new DataView();
        Bundle args = new Bundle();
        // toList wraps a single item in a new list, and null becomes an empty list. The resulting
        // list must be Serializable to pass this cast.
        args.putSerializable(DATA, (Serializable) toList(data));
        args.putInt(ITEM_LAYOUT_ID, itemLayout);
        fragment.setArguments(args);
        return fragment;
    }

    public DataView() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            data = (List<IDLinkedHashMap>) getArguments().getSerializable(DATA);
            if (data == null)
                data = new ArrayList<IDLinkedHashMap>();
            // The grid item layout is used only when the bundle lacks the key; newInstance always
            // puts one.
            itemLayoutId = getArguments().getInt(ITEM_LAYOUT_ID, R.layout.fragment_item_grid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 绑定布局
        if (view == null) {
            // Only the first call builds anything; later calls return the same container with its
            // rows intact. The mapping is the one given to setMapping, or the default four keys
            // otherwise.
            mapping = getMapping();
            mAdapter = new MultiViewAdapter(getActivity(), data, itemLayoutId, mapping);
            mAdapter.setViewClickListener(viewClickListener);
            view = (ViewGroup) inflater.inflate(R.layout.fragment_dataview, container, false);
            refresh(data);
        }
        return view;
    }

    public void refresh(List<IDLinkedHashMap> data) {
        if (data == null) {
            data = new ArrayList<IDLinkedHashMap>();
        }
        // If the caller passes the adapter's own list, clearing it first would empty both lists,
        // so the copy is skipped for the same instance.
        if (data != mAdapter.getData()) {
            mAdapter.getData().clear();
            mAdapter.getData().addAll(data);
        }
        // All rows are rebuilt. For example, three items give getView calls for positions 0, 1 and
        // 2, each in order.
        view.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            // With a null convertView the adapter makes a fresh view, since the old rows were just
            // removed.
            View item = mAdapter.getView(i, null, view);
            view.addView(item);
            item.setOnClickListener(new OnClickListener(i));
        }
    }

    public void refresh(Object data) {
        // Accepts either a single item or a list; null becomes an empty list, which clears every
        // row.
        List<IDLinkedHashMap> list = toList(data);
        if (list == null)
            return;
        refresh(list);
    }

    /**
     * Any List is returned as the same instance with an unchecked cast. Any other non-null object
     * is cast to IDLinkedHashMap and wrapped, so another type throws ClassCastException.
     */
    private static List<IDLinkedHashMap> toList(Object data) {
        if (data == null) {
            return new ArrayList<IDLinkedHashMap>();
        } else if (data instanceof List) {
            return (List<IDLinkedHashMap>) data;
        } else {
            List<IDLinkedHashMap> result = new ArrayList<IDLinkedHashMap>();
            result.add((IDLinkedHashMap) data);
            return result;
        }
    }

    /**
     * Default binding of the data keys image, title, summary and date to the list item view ids.
     */
    private Map<String, Integer> getMapping() {
        if (mapping == null) {
            mapping = new HashMap<>();
            mapping.put("image", R.id.list_item_image);
            mapping.put("title", R.id.list_item_title);
            mapping.put("summary", R.id.list_item_summary);
            mapping.put("date", R.id.list_item_date);
        }
        return mapping;
    }

    /**
     * 设置项目上面组件与项目数据对应关系
     *
     * @param mapping 与项目数据对应关系
     */
    public void setMapping(Map<String, Integer> mapping) {
        // This only takes effect if it runs before the first onCreateView, because the adapter
        // keeps whatever map it was given.
        this.mapping = mapping;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setViewClickListener(int viewId, MultiViewAdapter.OnClickListener viewClickListener) {
        this.viewClickListener.put(viewId, viewClickListener);
    }

    private class OnClickListener implements View.OnClickListener {
        private int position;

        public OnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The listener passes the whole container, not the clicked row, together with the
                // row index.
                itemClickListener.onItemClick(view, position);
            }
        }
    }

    public MultiViewAdapter getAdapter() {
        return mAdapter;
    }
}
