/*
 * Lists mating-certificate numbers through the shared list base and opens
 * PeiquanZhengmingAddActivity from the add menu item. Rows are raw maps bound by key, and taps on
 * them do nothing. onRestart calls refresh, so returning from the add form, or from any other
 * screen that stopped this one, reloads the list and shows what was just applied for.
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

/**
 * Lists the member's mating-certificate numbers (配犬证明); the menu opens the form that applies
 * for more, and the list reloads on return.
 */
public class PeiquanZhengmingListActivity extends ListActivity2<Map<String, Object>> implements Authed {

    @Override
    protected void create() {
        super.create();
        getActionBarWrapper().setTitle("配犬证明申请").setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs only after onStop, so the first launch loads once through the base class,
        // and each later return triggers one reload.
        refresh();
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_provenum_list);
    }

    @Override
    protected Map<String, Object> parseItem(Map<String, Object> map) {
        return map;
    }

    @Override
    protected void bind(RecyclerViewHolder holder, int position, Map<String, Object> item) {
        // A missing provenum prints as "null" after the label; title, date and states are cast and
        // set without a prefix.
        holder.setText(R.id.provenum, "证明编号：" + item.get("provenum"));
        holder.setText(R.id.title, (String) item.get("title"));
        holder.setText(R.id.date, (String) item.get("date"));
        holder.setText(R.id.states, (String) item.get("states"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_provenum_list;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return null;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_breed_apply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The list does not wait for a result from the form; the reload comes from onRestart
            // when the user returns.
            IntentUtils.startActivity(this, PeiquanZhengmingAddActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
