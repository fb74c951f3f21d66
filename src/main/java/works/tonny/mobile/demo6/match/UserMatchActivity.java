/*
 * Lists the signed-in member's match entries from url_match_mine, reading the rows under
 * data/list/item and showing seven of their keys in item_user_match through ListActivity's
 * mappings. getViewClass returns null rather than a screen class for the rows.
 */
package works.tonny.mobile.demo6.match;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * 我的参赛: the signed-in member's match entries (match, date, place, dog, group, state).
 */
public class UserMatchActivity extends ListActivity implements Authed {

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_match_mine);
    }

    @Override
    protected void beforeCreate() {
        // Each key must match an element name in the reply rows, and each id must exist in
        // item_user_match for its value to show.
        addMapping("title", R.id.title);
        addMapping("date", R.id.date);
        addMapping("addr", R.id.addr);
        addMapping("blood", R.id.blood);
        addMapping("cname", R.id.cname);
        addMapping("zubie", R.id.zubie);
        addMapping("state", R.id.state);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_user_match;
    }

    @Override
    protected String title() {
        return "我的参赛";
    }
}
