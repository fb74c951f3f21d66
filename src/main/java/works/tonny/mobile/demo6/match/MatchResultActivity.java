/*
 * Configures a ListActivity screen of match results, read from the data/list/item path of the
 * response at the match-result URL. Each row shows its title, blood and earid values, and
 * getViewClass names MatchResultViewActivity.
 */
package works.tonny.mobile.demo6.match;

import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

public class MatchResultActivity extends ListActivity {

	@Override
	protected void beforeCreate() {
		addMapping("title", R.id.list_item_title);
		// The blood and earid values go into views whose ids are named for a date and a time.
		addMapping("blood", R.id.match_date);
		addMapping("earid", R.id.match_time);
	}

	@Override
	protected Class getViewClass() {
		return MatchResultViewActivity.class;
	}

	@Override
	protected String[] getDataPath() {
		return new String[]{ "data", "list", "item" };
	}

	@Override
	protected String getUrl() {
		return CSVApplication
				.getUrl(R.string.url_match_result);
	}

	@Override
	protected int getContentLayout() {
		return R.layout.activity_list;
	}

	@Override
	protected int getItemLayout() {

		return R.layout.item_matchresult;
	}

	@Override
	protected String title() {
		return "比赛成绩";
	}

}
