/*
 * Configures the shared ListActivity to show a ranking list: items come from data/slph/item in the
 * response from url_index_slph, their title, summary, date and no fields fill the matching views
 * of item_pqslph, and getViewClass supplies DogXuetongViewActivity.
 */
package works.tonny.mobile.demo6;

import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class PqslPHActivity extends ListActivity {
    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data", "slph", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_index_slph);
    }

    @Override
    protected void beforeCreate() {
        addMapping("title", R.id.title);
        addMapping("summary", R.id.summary);
        addMapping("date", R.id.date);
        addMapping("no", R.id.no);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_pqslph;
    }

    @Override
    protected String title() {
        return "种公犬配犬数量排行";
    }
}
