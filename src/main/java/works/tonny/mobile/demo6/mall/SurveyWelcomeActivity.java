/*
 * Shows the survey's welcome page in a WebView and moves on to the goods list when the user
 * confirms. The page address comes from the intent's "url" extra; Application.getUrl resolves it
 * and CsvHttpLogin loads it.
 */
package works.tonny.mobile.demo6.mall;

import android.webkit.WebView;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.IntentUtils;
import works.tonny.mobile.common.widget.ActionBarWrapper;
import works.tonny.mobile.demo6.CsvHttpLogin;
import works.tonny.mobile.demo6.R;

public class SurveyWelcomeActivity extends AbstractActivity {
    public static final String VIEW = "works.tonny.mobile.common.widget.WebViewActivity.VIEW";


    @Override
    protected void create() {
        setContentView(R.layout.activity_survey_welcome);
        WebView view = findViewById(R.id.web_view);
        String url = getIntent().getStringExtra("url");
        ActionBarWrapper actionBarWrapper = getActionBarWrapper();
        actionBarWrapper.setTitle("商品采购意向调查");
        actionBarWrapper.setDisplayHomeAsUpEnabled(true);

        url = Application.getUrl(url);
        CsvHttpLogin login = new CsvHttpLogin();
        login.loadUrl(view, url);


        // Finishing here means going back from the goods list does not return to this page.
        activityHelper.setOnClickHandler(R.id.yes, v -> {
            IntentUtils.startActivity(SurveyWelcomeActivity.this, SurveyGoodsListActivity.class);
            finish();
        });
    }


}
