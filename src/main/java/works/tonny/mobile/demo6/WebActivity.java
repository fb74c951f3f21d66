/*
 * Configures a JavaScript-enabled WebView activity and builds the header map that its base class
 * asks for through headers(). Pages are opened through the static startActivity, or later through
 * a ClickHandler whose onClick calls it with the url and title stored at construction. Both paths
 * pass these as the extras "url" and "title".
 */
package works.tonny.mobile.demo6;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Map;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.listener.OnClickHandler;
import works.tonny.mobile.common.utils.MD5;
import works.tonny.mobile.common.widget.WebViewActivity;

public class WebActivity extends WebViewActivity {

    public static final String VIEW = "works.tonny.mobile.common.widget.WebViewActivity.VIEW";

    @Override
    protected void create() {
        super.create();

        getWebView().getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load fetch from the network rather than from the WebView cache.
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getWebView().setVerticalScrollBarEnabled(false);// 不显示垂直滚动条
        getWebView().setHorizontalScrollBarEnabled(false); // 不显示水平滚动条
        getWebView().getSettings().setDomStorageEnabled(true);
    }

    /**
     * 静态启动WebActivity
     * @param context
     * @param url
     * @param title
     */
    public static void startActivity(Context context, String url, String title) {
        Intent intent = new Intent();
        // VIEW is an action string, so the intent is implicit. CATEGORY_DEFAULT is required for it
        // to match an activity that declares that action.
        intent.setAction(VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected Map<String, String> headers() {
        User user = CSVApplication.getCurrentUser();
        Map<String, String> headers = new HashMap<>();

        // Example: username a and password b give "a:b", encoded as YTpi. Base64.DEFAULT appends a
        // newline, which trim removes before the value goes into the header.
        String token = Base64.encodeToString((user.getUsername() + ":" + user.getPassword()).getBytes(), Base64.DEFAULT).trim();
        headers.put("Authorization", token);
        // contains checks only that the key exists, whatever its value, so appKey is sent whenever
        // that preference key is present.
        if (Application.getPreferences().contains("user_protocol_agree"))
            headers.put("appKey", MD5.encode(Application.getContext().toString()));
        headers.put("system", "android");
        headers.put("version", CSVApplication.getVersionName());
        return headers;
    }

    /**
     * 返回OnClickHandler, 点击时以此url和title启动WebActivity
     * @param context
     * @param url
     * @param title
     * @return
     */
    public static ClickHandler newHandler(Context context, String url, String title) {
        return new ClickHandler(context, url, title);
    }

    public static class ClickHandler implements OnClickHandler {
        String url = null;
        String title = null;
        private final Context context;

        public ClickHandler(Context context, String url, String title) {
            this.url = url; this.title = title;
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            startActivity(context, url, title);
        }
    }
}
