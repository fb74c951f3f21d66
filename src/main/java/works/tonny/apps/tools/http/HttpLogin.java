/*
 * Declares loading a URL into a WebView, a deprecated login call, and which User.LoginType an
 * implementation reports.
 */
package works.tonny.apps.tools.http;

import android.webkit.WebView;

import java.util.Map;

import works.tonny.mobile.common.User;

public interface HttpLogin {

    void loadUrl(WebView webView, String url);

    @Deprecated
    void login(HttpRequest httpRequest, User user, Map<String, String> params);

    User.LoginType loginType();

}
