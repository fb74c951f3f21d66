/*
 * Lists the user's make-up breeding certificate requests. The base list activity loads from the
 * URL given by getUrl, and parseItem turns each raw map into one item. bind then fills a row of
 * the item layout with the item's title, blood number, date and state. The action-bar add item
 * opens the form for a new request.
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

public class FanyuBuzuoListActivity extends ListActivity2<FanyuZhengshuItem> implements Authed {

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_buzfyzs);
    }

    @Override
    protected FanyuZhengshuItem parseItem(Map<String, Object> map) {
        // Conversion of each server map is delegated to the item class, giving one item per row.
        return FanyuZhengshuItem.create(map);
    }

    @Override
    protected void bind(RecyclerViewHolder viewHolder, int i, FanyuZhengshuItem item) {
        // Each id written here must exist in the layout returned by getItemLayout.
        viewHolder.setText(R.id.title, item.getTitle());
        viewHolder.setText(R.id.blood, item.getBlood());
        viewHolder.setText(R.id.date, item.getDate());
        viewHolder.setText(R.id.zt, item.getStates());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_xuetong_buzuo_apply, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_add) {
            // Opens the request form. That form finishes itself after moving on to payment.
            IntentUtils.startActivity(this, FanyuBuzuoAddActivity.class);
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
        return R.layout.item_fanyubz_list;
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        // Likewise, no long-click listener is supplied.
        return null;
    }

}
