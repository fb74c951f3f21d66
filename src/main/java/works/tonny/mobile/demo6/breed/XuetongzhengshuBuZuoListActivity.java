/*
 * Shows a list of records fetched from url_breed_buzxtzs, turning each raw map into an item
 * through XuetongzhengshuBuZuoItem.create and binding five of its fields into rows of
 * item_xuetongzhengshubz_list. Rows have no click or long-click handling; the only action is the
 * action-bar add item, which opens the add form.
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

public class XuetongzhengshuBuZuoListActivity extends ListActivity2<XuetongzhengshuBuZuoItem> implements Authed {

	@Override
	protected String getUrl() {
		return CSVApplication.getUrl(R.string.url_breed_buzxtzs);
	}

	@Override
	protected XuetongzhengshuBuZuoItem parseItem(Map<String, Object> item) {
		return XuetongzhengshuBuZuoItem.create(item);
	}

	@Override
	protected BaseRecyclerAdapter.OnItemClickListener getItemClickListener() {
		// Returning null leaves rows without a tap handler.
		return null;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_xuetongzhengshubz_list;
	}

	@Override
	protected void bind(RecyclerViewHolder holder, int position, XuetongzhengshuBuZuoItem item) {
		// Each getter feeds one view id in the row layout; getStates fills the zt view.
		holder.setText(R.id.title, item.getTitle());
		holder.setText(R.id.blood, item.getBlood());
		holder.setText(R.id.oldblood, item.getOldblood());
		holder.setText(R.id.date, item.getDate());
		holder.setText(R.id.zt, item.getStates());
	}

	@Override
	protected BaseRecyclerAdapter.OnItemLongClickListener getItemLongClickListener() {
		// Likewise null, so long presses on rows do nothing.
		return null;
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
			// Opens the add form without passing any extras, so it always starts empty.
			IntentUtils.startActivity(this, XuetongzhengshuBuZuoAddActivity.class);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
