/*
 * Shows a web page in a WebView after copying the app's stored HTTP cookies for that page into the
 * WebView cookie jar. Callers start it through startActivity, which packs url and title into an
 * implicit intent with the VIEW action. create() then reads those extras, resolves the url through
 * Application.getUrl, syncs the cookies and loads the page with the headers from headers().
 * reload() repeats the load using the resolved url kept in the field.
 */
package works.tonny.mobile.common.widget;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.http.CookieStoreHandler;

public class WebViewActivity extends AbstractActivity {

    public static final String VIEW = "works.tonny.mobile.common.widget.WebViewActivity.VIEW";
    /**
     * Static and shared by every instance; entries put here are sent with every page load unless a
     * subclass overrides headers().
     */
    public static final Map<String, String> HEADERS = new HashMap<>();

    private WebView webView;

    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent();
        // The activity is resolved by action and default category, so the manifest must declare an
        // intent filter for VIEW with the default category.
        intent.setAction(VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    private String url;

    protected void create(String title, String url) {
        setContentView(getContentLayout());

        actionBar.setTitle(title);

        webView = findViewById(R.id.web_view);

        getActionBarWrapper().setDisplayHomeAsUpEnabled(true);

        this.url = Application.getUrl(url);

        CookieManager cookieManager = CookieManager.getInstance();
        // Only the cookies of the page's own host and path go to the page.
        for (HttpCookie httpCookie : CookieStoreHandler.getInstance().get(HttpUrl.get(this.url).uri())) {
            // Only name and value are copied; domain, path and expiry are dropped, so the WebView
            // stores each as a cookie for this.url with no expiry.
            String cookie = httpCookie.getName() + "=" + httpCookie.getValue();
            cookieManager.setCookie(this.url, cookie);
        }

        webView.loadUrl(this.url, headers());
    }

    public void reload() {
        webView.loadUrl(url, headers());
    }

    @Override
    protected void create() {
        String url= getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        create(title, url);
    }

    protected Map<String, String> headers() {
        return HEADERS;
    }

    protected int getContentLayout() {
        return R.layout.activity_web_view;
    }

    public boolean syncCookie(String url, String cookie) {
        CookieSyncManager.createInstance(this);   // 与webview同步cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);

        // 判断是否设置成功(只是简单的用不为空判断)
        return !TextUtils.isEmpty(cookieManager.getCookie(url));
    }

    public WebView getWebView() {
        return webView;
    }
}
