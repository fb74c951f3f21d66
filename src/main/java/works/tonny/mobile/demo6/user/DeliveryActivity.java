package works.tonny.mobile.demo6.user;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * Mail tracking: the certificates and documents the club has posted to the member, with the
 * courier, the tracking number and the state of each.
 */
public class DeliveryActivity extends ListActivity implements Authed {

    @Override
    protected void beforeCreate() {
        // Base setup runs before the row mappings are added.
        super.beforeCreate();
        // Keys of each posted item, bound to the item_delivery views.
        addMapping("title", R.id.title);
        addMapping("company", R.id.company);
        addMapping("number", R.id.number);
        addMapping("date", R.id.date);
        addMapping("state", R.id.state);
    }

    @Override
    protected String[] getDataPath() {
        // Rows are read from data/list/item of the reply.
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_user_delivery);
    }

    @Override
    protected Class getViewClass() {
        // No detail screen class is given for a row.
        return null;
    }

    @Override
    protected String title() {
        return "邮寄查询";
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_delivery;
    }
}
