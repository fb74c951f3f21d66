/*
 * Ranking list by offspring count: it fetches url_index_hdsl, takes rows from data/hdslph/item,
 * shows each one in item_hdslph, and opens DogXuetongViewActivity for a tapped row.
 */
package works.tonny.mobile.demo6;

import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class HdslPHActivity extends ListActivity {

    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data","hdslph","item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_index_hdsl);
    }

    @Override
    protected void beforeCreate() {
        // The date key fills the view with id no, as in the other ranking screens.
        addMapping("title", R.id.title);
        addMapping("summary", R.id.summary);
        addMapping("date", R.id.no);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_hdslph;
    }

    @Override
    protected String title() {
        return "种公犬后代数量排行";
    }
}
