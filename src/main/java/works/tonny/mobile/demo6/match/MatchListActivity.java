/*
 * Configures a ListActivity screen of match reports by supplying the request URL, the
 * data/match/item path under which records sit in the response, the key-to-view pairs for each
 * row, the content and item layouts, and the title. Row clicks go to a
 * ListFragmentItemClickListener built with the same text that title() returns.
 */
package works.tonny.mobile.demo6.match;

import android.widget.AdapterView;

import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.ListFragmentItemClickListener;
import works.tonny.mobile.demo6.R;

public class MatchListActivity extends ListActivity {

	@Override
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new ListFragmentItemClickListener("赛事报道", this);
	}


	@Override
	protected String[] getDataPath() {
		return new String[]{ "data", "match", "item" };
	}

	@Override
	protected String getUrl() {
		return CSVApplication.getUrl(R.string.url_match_list);
	}

	@Override
	protected void beforeCreate() {
		// Each call pairs a record key with a view id; the ids here belong to the grid item layout
		// returned by getItemLayout.
		addMapping("image", R.id.list_item_image);
		addMapping("title", R.id.list_item_title);
		addMapping("date", R.id.match_date);
		addMapping("time", R.id.match_time);
		addMapping("addr", R.id.match_addr);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_match_list;
	}

	@Override
	protected int getItemLayout() {
		return R.layout.item_match_index_grid;
	}


	@Override
	protected Class getViewClass() {
		return null;
	}

	@Override
	protected String title() {
		return "赛事报道";
	}

}
