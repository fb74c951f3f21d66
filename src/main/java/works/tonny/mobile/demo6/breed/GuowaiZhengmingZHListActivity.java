/*
 * Lists the user's foreign mating-proof conversions. The base list activity loads from the URL
 * given by getUrl and maps each raw entry through parseItem. bind then shows each item's title,
 * proof number, date and state in one row of the item layout. The action-bar add item opens the
 * conversion form.
 */
package works.tonny.mobile.demo6.breed;

import android.view.Menu;
import android.view.MenuItem;

import java.util.Map;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

public class GuowaiZhengmingZHListActivity extends ListActivity2<GuowaiZhengmingZHItem> implements Authed {

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_guowaizhengmingzh);
    }

    @Override
    protected GuowaiZhengmingZHItem parseItem(Map<String, Object> map) {
        // Builds one item per server map, using the item class's own parsing.
        return GuowaiZhengmingZHItem.create(map);
    }

    @Override
    protected void bind(RecyclerViewHolder viewHolder, int i, GuowaiZhengmingZHItem item) {
        viewHolder.setText(R.id.title, item.getTitle());
        // Every id set here must exist in the layout returned by getItemLayout.
        viewHolder.setText(R.id.provenum, item.getProvenum());
        viewHolder.setText(R.id.date, item.getDate());
        viewHolder.setText(R.id.states, item.getStates());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_breed_apply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            // Opens the conversion form. That form finishes itself once payment confirmation
            // starts.
            IntentUtils.startActivity(this, GuowaiZhemgingZHAddActivity.class);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        // Returns null, so no row click listener is supplied.
        return null;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_guowaizhengming_zh_list;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        // Likewise, no long-click listener is supplied.
        return null;
    }

}
