/*
 * Shows the user's breeding-proof records as a list and links to the detail and application
 * screens. ListActivity2 drives the loading: getUrl() gives the list endpoint, parseItem() turns
 * each returned map into a PeiquanXinxiItem, and bind() fills one item_breed_pqzmsq row from it.
 * Tapping a row opens PeiqzmViewActivity with that item. The add action in the menu opens
 * PeiQuanxxAddActivity.
 */
package works.tonny.mobile.demo6.breed;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

import works.tonny.mobile.ListActivity2;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.BaseRecyclerAdapter;
import works.tonny.mobile.common.widget.RecyclerViewHolder;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

// 配犬证明
public class PeiquanZhengmingActivity extends ListActivity2<PeiquanXinxiItem> implements Authed {

    @Override
    protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
        return new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 点击了列表项
                final PeiquanXinxiItem item = mAdapter.getItem(position);
                // The whole item is handed to the detail screen rather than just its id, so that
                // screen receives every field already shown in the row.
                IntentUtils.startActivity(PeiquanZhengmingActivity.this, PeiqzmViewActivity.class, item);
            }
        };
    }

    @Override
    protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
        // Returning null gives rows no long-press action.
        return null;
    }

    @Override
    protected void bind(RecyclerViewHolder viewHolder, int position, PeiquanXinxiItem item) {
        viewHolder.setText(R.id.list_item_title, item.getTitle());
        viewHolder.setText(R.id.fblood, item.getFblood());
        viewHolder.setText(R.id.mblood, item.getMblood());
        viewHolder.setText(R.id.date, item.getDate());
        viewHolder.setText(R.id.apptime, item.getApptime());
        // The item's summary text is what appears in the row's status view.
        viewHolder.setText(R.id.status, item.getSummary());
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_breed_peiquanzhengming);
    }

    @Override
    protected PeiquanXinxiItem parseItem(Map<String, Object> data) {
        return PeiquanXinxiItem.create(data);
    }

    // 创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_breed_apply, menu);
        return true;
    }

    // 处理菜单
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other menu item, including the up arrow, falls through to the superclass.
        if (item.getItemId() == R.id.action_add) {
            IntentUtils.startActivity(this, PeiQuanxxAddActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_breed_pqzmsq;
    }
}
