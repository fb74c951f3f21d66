/*
 * Configures the shared ListActivity to list the member's dog certificates. beforeCreate maps row
 * keys to item views, and the other overrides supply the data path, the url, the title, the item
 * layout and the screen that a tapped row opens.
 */
package works.tonny.mobile.demo6.user;

import works.tonny.mobile.ImageViewActivity;
import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.R;

/**
 * The electronic certificates of the member's dogs; a row opens its certificate picture (the
 * row's "url") in ImageViewActivity.
 */
public class DigitalCertificateActivity extends ListActivity implements Authed {

    @Override
    protected void beforeCreate() {
        super.beforeCreate();
        // Each key names a field of a row at data/list/item and is bound to a view in
        // item_digital_certificate. super.beforeCreate runs first, so these mappings are added
        // after the base setup.
        addMapping("img", R.id.image);
        addMapping("name", R.id.title);
        addMapping("blood", R.id.blood);
        addMapping("date", R.id.date);
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_dog_certificate);
    }

    @Override
    protected Class getViewClass() {
        return ImageViewActivity.class;
    }

    @Override
    protected String title() {
        return "犬只电子证书";
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_digital_certificate;
    }
}
