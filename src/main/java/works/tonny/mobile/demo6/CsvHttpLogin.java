/*
 * Login strategy of the Custom type that attaches credentials and client info as request headers,
 * both to HttpRequest calls and to WebView page loads. Both places send the same header names as
 * the interceptor in CSVApplication.
 */
package works.tonny.mobile.demo6;

import android.util.Base64;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import works.tonny.apps.tools.http.HttpLogin;
import works.tonny.apps.tools.http.HttpRequest;
import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.DeviceUtils;
import works.tonny.mobile.common.utils.MD5;

public class CsvHttpLogin implements HttpLogin {
    @Override
    public void login(HttpRequest httpRequest, User user, Map<String, String> map) {
        // Sent whether or not the username is empty, unlike the interceptor in CSVApplication.
        httpRequest.setHeader("Authorization", Base64.encodeToString((user.getUsername() + ":" + user.getPassword()).getBytes(), Base64.NO_WRAP).trim());

        if (Application.getPreferences().contains("user_protocol_agree")) {
            // Here appKey is the device id from DeviceUtils; loadUrl below uses the MD5 of the
            // context's string form instead.
            httpRequest.setHeader("appKey", DeviceUtils.intentityId());
        }

        httpRequest.setHeader("system", "android");
        httpRequest.setHeader("version", CSVApplication.getVersionName());
    }

    @Override
    public User.LoginType loginType() {
        return User.LoginType.Custom;
    }

    @Override
    public void loadUrl(WebView webView, String url) {
        User user = CSVApplication.getCurrentUser();
        // With no current user, nothing is loaded into the WebView.
        if (user != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", Base64.encodeToString((user.getUsername() + ":" + user.getPassword()).getBytes(), Base64.DEFAULT).trim());
            if (Application.getPreferences().contains("user_protocol_agree")) {
                String appKey = MD5.encode(Application.getContext().toString());
                headers.put("appKey", appKey);
            }
            headers.put("system", "android");
            headers.put("version", CSVApplication.getVersionName());
            webView.loadUrl(url, headers);
        }
    }
}
