/*
 * Shows the user's fan list as a web page: it gives WebActivity a title and the fans URL built by
 * CSVApplication, and supplies its own layout.
 */
package works.tonny.mobile.demo6.bbs;

import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;
import works.tonny.mobile.demo6.WebActivity;

public class FanActivity extends WebActivity {
    @Override
    protected void create() {
        super.create("粉丝", CSVApplication.getUrl(R.string.url_bbs_my_fans));
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_fans_list;
    }
}
