/*
 * Ranking list of studs by empty litters: rows come from data/kongph/item at url_index_kwph, and a
 * tapped row opens DogXuetongViewActivity.
 */
package works.tonny.mobile.demo6;

import works.tonny.mobile.demo6.dog.DogXuetongViewActivity;

public class KWPHActivity extends ListActivity {

    @Override
    protected Class getViewClass() {
        return DogXuetongViewActivity.class;
    }

    @Override
    protected String[] getDataPath() {
        return new String[]{"data","kongph","item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_index_kwph);
    }

    @Override
    protected void beforeCreate() {
        addMapping("title", R.id.title);
        addMapping("summary", R.id.summary);
        addMapping("date", R.id.no);
    }

    @Override
    protected int getItemLayout() {
        // Reuses the offspring-count row layout, so the mapped view ids title, summary and no must
        // exist in it.
        return R.layout.item_hdslph;
    }

    @Override
    protected String title() {
        return "种公犬空窝排行";
    }
}
