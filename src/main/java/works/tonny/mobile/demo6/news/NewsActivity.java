/*
 * Shows the 最新公告 list by handing the inherited ListActivity its settings: the news list URL, the
 * row layout, the screen title and a click listener that carries the same title.
 */
package works.tonny.mobile.demo6.news;

import android.widget.AdapterView;

import works.tonny.mobile.common.Authed;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.ListActivity;
import works.tonny.mobile.demo6.ListFragmentItemClickListener;
import works.tonny.mobile.demo6.R;

public class NewsActivity extends ListActivity implements Authed {
    @Override
    protected AdapterView.OnItemClickListener getItemClickListener() {
        return new ListFragmentItemClickListener("最新公告",this);
    }

    @Override
    protected String[] getDataPath() {
        // Nesting path of the reply elements, data then list then item, that the inherited list
        // code is given for finding the rows.
        return new String[]{"data", "list", "item"};
    }

    @Override
    protected String getUrl() {
        return CSVApplication.getUrl(R.string.url_news_list);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_index_news;
    }

    @Override
    protected Class getViewClass() {
        return null;
    }

    @Override
    protected String title() {
        return "最新公告";
    }
}
