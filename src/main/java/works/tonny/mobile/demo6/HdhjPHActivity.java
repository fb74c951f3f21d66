/*
 * Ranking screen for stud dogs by awards won by their offspring: it loads the list from
 * url_index_hdph, reads rows under data/hjph/item, and opens DogXuetongViewActivity for a tapped
 * row.
 */
package works.tonny.mobile.demo6;

import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class HdhjPHActivity extends ListActivity {

    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data","hjph","item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_index_hdph);
    }

    @Override
    protected void beforeCreate() {
        // Binds each row's title, summary and date keys to views. The date value goes into the
        // view with id no.
        addMapping("title", R.id.title);
        addMapping("summary", R.id.summary);
        addMapping("date", R.id.no);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_hdhjph;
    }

    @Override
    protected String title() {
        return "种公犬后代获奖排行";
    }
}
