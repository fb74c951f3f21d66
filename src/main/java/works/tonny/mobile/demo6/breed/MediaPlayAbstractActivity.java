package works.tonny.mobile.demo6.breed;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.demo6.CSVApplication;
import works.tonny.mobile.demo6.R;

/**
 * Agreement step of the video flows: plays the recording requirements at the "url" extra (a page or
 * a clip) and shows the "content" extra; subclasses let submitButton go on once agree is ticked.
 */
public abstract class MediaPlayAbstractActivity extends AbstractActivity {

    protected Button submitButton;
    protected CheckBox agree;
    private WebView webView;

    @Override
    protected void create() {
        // Both views are looked up before the url check, so subclasses can use them even when no
        // page is shown.
        setContentView(R.layout.activity_media_play_agree);
        submitButton = findViewById(R.id.button_submit);
        agree = findViewById(R.id.agree);
        // defaultString turns a missing extra into "", so the text view never gets null.
        activityHelper.setText(R.id.content, StringUtils.defaultString(getIntent().getStringExtra("content")));
        webView = findViewById(R.id.web_view);
        String url = getIntent().getStringExtra("url");
        // When the url is blank, the web view is hidden and never loads anything. It stays
        // assigned, so the lifecycle calls below still reach it.
        if (StringUtils.isBlank(url)) {
            webView.setVisibility(View.GONE);
            return;
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(CSVApplication.getUrl(url));
    }

    @Override
    protected void onPause() {
        // Stops the clip when the next step opens.
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where create did not reach findViewById.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
