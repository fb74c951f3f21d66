/*
 * An AndroidX Fragment that shows IDLinkedHashMap items as child views of one container, using
 * MultiViewAdapter with a key-to-view-id mapping. It differs from the platform version in three
 * ways. Each onCreateView builds a new adapter and container. refresh(Object) stores the data and
 * redraws only once an adapter exists. After each render, initOnClickListeners attaches the
 * listeners registered per child view id to the matching views inside every row. Data set before
 * onCreate is kept in place of the bundle's copy.
 */
package works.tonny.mobile.common.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.IDLinkedHashMap;

/**
 * 简单的数据显示工具
 */
public class DataViewV4 extends Fragment {
  private static final String DATA = "data";
  private static final String ITEM_LAYOUT_ID = "itemLayoutId";
  private List<IDLinkedHashMap> data;
  private int itemLayoutId;
  private ViewGroup view;
  private MultiViewAdapter mAdapter;
  private Map<String, Integer> mapping;
  private ItemClickListener itemClickListener;

  /**
   * Child-view listeners keyed by view id; each one is applied to the view with that id in every
   * row.
   */
  Map<Integer, ItemClickListener>  childOnClickListeners = new HashMap<>();

  /**
   * @param data       数据
   * @param itemLayout 项目布局
   */
  public static DataViewV4 newInstance(Object data, int itemLayout) {
    DataViewV4 fragment = new DataViewV4();
    Bundle args = new Bundle();
    args.putSerializable(DATA, (Serializable) toList(data));
    args.putInt(ITEM_LAYOUT_ID, itemLayout);
    fragment.setArguments(args);
    return fragment;
  }

  public DataViewV4() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // Data stored by refresh(Object) before onCreate takes precedence over the arguments bundle.
      if (data == null)
        data = (List<IDLinkedHashMap>) getArguments().getSerializable(DATA);
      if (data == null)
        data = new ArrayList<IDLinkedHashMap>();
      itemLayoutId = getArguments().getInt(ITEM_LAYOUT_ID, R.layout.fragment_item_grid);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // 绑定布局
    mapping = getMapping();
    // A fresh adapter on each call wraps the current data list, so a recreated view shows the
    // latest data.
    Log.info(mAdapter = new MultiViewAdapter(getActivity(), data, itemLayoutId, mapping));
    view = (ViewGroup) inflater.inflate(R.layout.fragment_dataviewv4, container, false);
    refresh(view, data);
    return view;
  }

  public void refresh(ViewGroup view, List<IDLinkedHashMap> data) {
    if (data == null) {
      data = new ArrayList<IDLinkedHashMap>();
    }
    Log.info(mAdapter);
    // The copy is skipped when the lists are the same instance, since clearing first would empty
    // both.
    if (data != mAdapter.getData()) {
      mAdapter.getData().clear();
      mAdapter.getData().addAll(data);
    }
    view.removeAllViews();
    for (int i = 0; i < data.size(); i++) {
      View item = mAdapter.getView(i, null, view);
      view.addView(item);
      item.setOnClickListener(new OnClickListener(view, i));
    }
    // The new rows carry no child listeners, so they are attached again after each render.
    initOnClickListeners();
  }

  /**
   * For each row and each registered id, this finds that descendant and sets a listener reporting
   * the clicked child and the row index. Rows without the id are skipped. For example, 2 rows and
   * ids A and B give up to 4 listeners.
   */
  private void initOnClickListeners() {
    if(data == null || data.isEmpty()){
      Log.info("数据为空");
      return;
    }
    if(childOnClickListeners == null || childOnClickListeners.isEmpty()){
      Log.info("监听为空");
      return;
    }
    for(int i = 0; i < data.size(); i++) {
      // Row i is the container's i-th child, because refresh added the rows in data order.
      View viewItem = view.getChildAt(i);
      for(Map.Entry<Integer, ItemClickListener> listenerEntry : this.childOnClickListeners.entrySet()){
        Integer id = listenerEntry.getKey();
        View view = viewItem.findViewById(id);
        Log.info(view + "/" + Integer.toHexString(id));
        if(view == null) continue;
        // Each listener captures its own row index for the callback.
        final int position = i;
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            listenerEntry.getValue().onItemClick(v, position);
          }
        });
      }
    }
  }

  public void refresh(Object data) {
    List<IDLinkedHashMap> list = toList(data);
    if (list == null)
      return;
    // Storing the list lets a later onCreate or onCreateView use it. The list is drawn now only if
    // an adapter already exists, meaning the view was created.
    this.data = list;
    if (mAdapter != null) {
      refresh(view, list);
    }
  }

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
    this.mapping = mapping;
  }

  public interface ItemClickListener {
    void onItemClick(View view, int position);
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setItemChildClickListener(int viewId, ItemClickListener itemClickListener) {
    this.childOnClickListeners.put(viewId,itemClickListener);
    // When rows already exist, listeners are attached again at once; otherwise the next render
    // attaches them.
    if (view != null) initOnClickListeners();
  }

  private class OnClickListener implements View.OnClickListener {
    private int position;
    private final ViewGroup viewGroup;
    public OnClickListener(ViewGroup viewGroup, int position) {
      this.position = position;
      this.viewGroup = viewGroup;
    }

    @Override
    public void onClick(View v) {
      if (itemClickListener != null) {
        // Reports the container given to refresh, not the clicked row, plus the row index.
        itemClickListener.onItemClick(viewGroup, position);
      }
    }
  }


  public MultiViewAdapter getAdapter() {
    return mAdapter;
  }
}
