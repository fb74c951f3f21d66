package works.tonny.mobile.common.widget;

import android.widget.AdapterView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.utils.IDLinkedHashMap;
import works.tonny.mobile.demo6.R;

/**
 * Screen built around a ListFragment: the subclass maps row keys to item views in beforeCreate(),
 * names the item layout and supplies the rows through getData().
 */
public abstract class AbstractListActivity extends AbstractActivity {
    protected ListFragment listFragment;
    private final Map<String, Integer> mapping = new LinkedHashMap<>();

    /**
     * Shows getContentLayout(), calls beforeCreate() (which may look up its views), puts the list into getListReplaceId(), calls
     * afterCreate() and shows the rows getData() returns.
     */
    @Override
    protected void create() {
        // With 0 no layout is set and the list goes straight into android.R.id.content.
        if (getContentLayout() != 0) setContentView(getContentLayout());
        beforeCreate();
        // Adding any mapping in beforeCreate() replaces all four of these.
        if (mapping.isEmpty()) { // no mapping added: the standard list item views, as DataView binds them
            addMapping("image", R.id.list_item_image);
            addMapping("title", R.id.list_item_title);
            addMapping("summary", R.id.list_item_summary);
            addMapping("date", R.id.list_item_date);
        }
        listFragment = ListFragment.newInstance(this, getItemLayout(), mapping);
        // Each listener is null unless the subclass overrides its getter.
        listFragment.setRefreshListener(getRefreshListener());
        listFragment.setLoadMoreListener(getLoadMoreListener());
        listFragment.setItemClickListener(getItemClickListener());
        // commitNow() runs the transaction before returning, so listFragment is attached when
        // afterCreate() and getData() run.
        getSupportFragmentManager().beginTransaction().replace(getListReplaceId(), listFragment).commitNow();
        afterCreate();
        List<IDLinkedHashMap> data = getData();
        // A subclass that loads asynchronously returns the adapter's own list.
        if (data != null && data != listFragment.getmAdapter().getData()) listFragment.appendDatas(data);
    }

    protected void beforeCreate() {
    }

    protected void afterCreate() {
    }

    /**
     * Shows the row value under dataKey in the item view viewId.
     */
    protected void addMapping(String dataKey, int viewId) {
        mapping.put(dataKey, viewId);
    }

    protected abstract int getItemLayout();

    /**
     * @return the rows to show at once; rows that come later go through listFragment
     */
    protected abstract List<IDLinkedHashMap> getData();

    /**
     * The content layout; 0 (the default) puts the list straight into the window.
     */
    protected int getContentLayout() {
        return 0;
    }

    protected int getListReplaceId() {
        // The window's content frame.
        return android.R.id.content;
    }

    protected AdapterView.OnItemClickListener getItemClickListener() {
        return null;
    }

    public ListFragment.OnRefreshListener getRefreshListener() {
        return null;
    }

    public ListFragment.OnLoadMoreListener getLoadMoreListener() {
        return null;
    }
}
