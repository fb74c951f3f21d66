/*
 * Application subclass that supplies the app's action bar layout, icon and login screen, and
 * builds typed HTTP service clients. defaultRetrofit adds the caller's interceptors, then one that
 * stamps identity headers on every request, and then enables cookie sync and the string converter
 * before building the service for cz.
 */
package works.tonny.mobile.demo6;

import android.util.Base64;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.http.Request;
import works.tonny.mobile.common.utils.MD5;

public class CSVApplication extends Application {

    @Override
    public void onExit() {

    }

    @Override
    protected int customActionBarTitle() {
        return R.layout.fragment_title;
    }

    @Override
    protected int defaultIcon() {
        return R.mipmap.csv_launcher_round;
    }

    @Override
    protected Class defaultLoginActivity() {
        return LoginActivity.class;
    }

    @Override
    protected <T> T defaultRetrofit(Class<T> cz, Interceptor... interceptors) {
        Request request = Request.create();
        request.useProgressBodyConverterFactory();
        // A null varargs array adds no caller interceptors.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                request.addInterceptor(interceptor);
            }
        }
        request.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {

                okhttp3.Request.Builder builder = chain.request().newBuilder();

                User user = getCurrentUser();
                // Authorization is the Base64 of "username:password" without line wrapping, sent
                // only when a username is set.
                if (StringUtils.isNotEmpty(user.getUsername())) {
                    String credentials = (user.getUsername() + ":" + user.getPassword());
                    String authorization = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                    builder.header("Authorization", authorization.trim());
                }

                // appKey is added only once the user_protocol_agree preference exists; its value
                // is the MD5 of the context's string form.
                if (getPreferences().contains("user_protocol_agree")) {
                    String appKey = MD5.encode(getContext().toString());
                    builder.header("appKey", appKey);
                    System.out.println("同意了" + appKey);
                }

                // header() replaces any earlier value of the same name, so these values win over
                // ones already on the request.
                builder.header("system", "android");
                builder.header("version", getVersionName());

                return chain.proceed(builder.build());
            }
        });
        request.useCookieSyncHandler();
        request.useStringConverterFactory();

        return request.build(cz);
    }
}
