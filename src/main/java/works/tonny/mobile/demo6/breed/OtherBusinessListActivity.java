/*
 * Shows other-business records through ListActivity2, which loads from the configured URL and
 * turns each map into an OtherBusinessItem. Each item's title, catalog name, date and states go
 * into its row. From the same loaded response, afterLoaded keeps the catalog list under
 * data/mtype/list/item. The add menu action forwards that list to OtherBusinessAddActivity. No
 * click or long-click listener is supplied for the rows.
 */
package works.tonny.mobile.demo6.breed;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.utils.JsonParser;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class OtherBusinessListActivity extends ListActivity2<OtherBusinessItem> implements Authed {
    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_otherbusiness);
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        // Returning null gives rows no click behaviour; no detail screen opens from this list.
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    protected OtherBusinessItem parseItem(Map<String, Object> map) {
        return OtherBusinessItem.create(map);
    }


    @Override
    protected int getItemLayout() {
        return R.layout.item_otherbusiness_list;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, OtherBusinessItem item) {
        // Each row shows four text fields taken straight from the item, with no formatting here.
        holder.setText(R.id.title, item.getTitle());
        holder.setText(R.id.catalogName, item.getCatalogName());
        holder.setText(R.id.date, item.getDate());
        holder.setText(R.id.states, item.getStates());
    }

    /**
     * Starts empty and is replaced on every completed load, so the add screen always gets the
     * latest response's catalogs.
     */
    private ArrayList<Map<String, Object>> catalogList = new ArrayList<>();

    @Override
    protected void afterLoaded(JSONObject json) {
        // The base class handles the record list first; this only reads an extra branch of the
        // same JSON.
        super.afterLoaded(json);
        catalogList = JsonParser.toList(json, "data", "mtype", "list", "item");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu supplies action_add, which the handler below maps to the add screen.
        getMenuInflater().inflate(R.menu.menu_breed_apply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:
                // If no load has finished yet, catalogList is still empty and the add screen
                // offers no catalog.
                IntentUtils.startActivity(this, OtherBusinessAddActivity.class, catalogList);
                return true;
        }

        // Any other item, such as Home, falls through to the base class.
        return super.onOptionsItemSelected(item);
    }
}
