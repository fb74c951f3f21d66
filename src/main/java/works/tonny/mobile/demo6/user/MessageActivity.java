package works.tonny.mobile.demo6.user;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * Lists the member's messages of one kind (extra "type", e.g. 3 = business status) under the
 * extra "title", from the same url as the mine tab's unread count.
 */
public class MessageActivity extends ListActivity implements Authed {

    @Override
    protected void beforeCreate() {
        // Base setup runs before the row mappings are added.
        super.beforeCreate();
        // Keys of each message row, bound to the item_user_message views.
        addMapping("title", R.id.title);
        addMapping("content", R.id.content);
        addMapping("date", R.id.date);
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        // "type" is appended as given. An absent extra sends "type=null".
        return CSVApplication.getUrl(R.string.url_user_message) + "?type=" + getIntent().getStringExtra("type");
    }

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String title() {
        // The caller chooses the title, so one screen can serve every message kind.
        return getIntent().getStringExtra("title");
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_user_message;
    }
}
