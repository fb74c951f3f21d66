/*
 * Configures an OkHttp client and a Retrofit instance through chained calls, then turns a Retrofit
 * service interface into a usable object. Callers start from create() and add auth, interceptors,
 * cookie syncing and converter flags, then call build(Class). Until build() reads them, all
 * settings live in the shared OkHttpClient.Builder and the boolean flags. build(Class) wraps the
 * Retrofit implementation in a dynamic proxy: before each call, it moves a query string found in a
 * @Path argument into the @QueryMap argument. DefaultRequest offers a one-shot blocking text POST.
 */
package works.tonny.mobile.common.http;

import android.webkit.CookieManager;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.User;
import works.tonny.mobile.common.utils.URLUtils;

public class Request {

    private boolean useGsonConverterFactory;

    private boolean useStringConverterFactory;

    @Deprecated
    private boolean useProgressBodyConverterFactory;

    /**
     * Collects every client setting. Each chained method adds to this one builder, and
     * interceptors run in the order they were added.
     */
    private OkHttpClient.Builder builder = new OkHttpClient.Builder();

    public Request() {
        // Allows up to 360 s for the whole call and for connecting, and 180 s between reads. The
        // write timeout keeps OkHttp's default.
        builder.callTimeout(360, TimeUnit.SECONDS)
                .connectTimeout(360, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS);
    }

    /**
     * 使用摘要验证
     *
     * @param username
     * @param password
     * @return
     */
    public Request useDigestAuth(String username, String password) {

        Credentials credentials = new Credentials(username, password);

        DigestAuthenticator authenticator = new DigestAuthenticator(credentials);

        // OkHttp calls the authenticator only after a 401 response, so the digest header is sent
        // on the retry. A later call here replaces this authenticator, because the builder holds
        // just one.
        builder.authenticator(authenticator);

        return this;
    }

    /**
     * 使用摘要验证
     *
     * @return
     */
    public Request useDigestAuthWithUser() {
        // Reads the current user when this method runs. Application.getCurrentUser() must return a
        // user, since its name and password are read at once.
        User user = Application.getCurrentUser();
        return useDigestAuth(user.getUsername(), user.getPassword());
    }

    /**
     * 使用基本验证
     *
     * @return
     */
    public Request useBasicAuthWithUser() {
        // The user is captured here, once, so requests keep sending this user's name and password
        // even if the current user changes later.
        User user = Application.getCurrentUser();
        return addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                okhttp3.Request request = chain.request();
                // Adds Basic credentials to every request up front rather than waiting for a 401
                // challenge. header() replaces any Authorization header already set.
                request = request.newBuilder()
                        .header("Authorization", okhttp3.Credentials.basic(user.getUsername(), user.getPassword()))
                        .build();
                return chain.proceed(request);
            }
        });
    }


    /**
     * 添加拦截器
     *
     * @param interceptor
     * @return
     */
    public Request addInterceptor(Interceptor interceptor) {

        // Appends to the interceptor list, so this interceptor runs after those added earlier.
        builder.addInterceptor(interceptor);

        return this;
    }


    /**
     * <p>
     * 使用cookie同步拦截器
     *
     * @return
     */
    public Request useCookieSyncHandler() {

        builder.addInterceptor(chain -> {

            okhttp3.Request httpRequest = chain.request();

            // 只输出请求头名称, 避免泄露认证信息
            for (Pair header : httpRequest.headers()) {
                System.out.println(header.component1());
            }

            // The original URL string is kept for the WebView cookie call below.
            String url = chain.request().url().url().toString();

            okhttp3.Request.Builder builder = httpRequest.newBuilder();

            CookieStoreHandler store = CookieStoreHandler.getInstance();

            StringBuilder cookieHeader = new StringBuilder();
            // Joins the stored cookies for this URI as name=value pairs separated by "; ". For
            // example, cookies a=1 and b=2 give "a=1; b=2".
            for (HttpCookie cookie : store.get(httpRequest.url().uri())) {
                if (cookieHeader.length() > 0) {
                    cookieHeader.append("; ");
                }
                cookieHeader.append(cookie.getName()).append("=").append(cookie.getValue());
            }
            // Set only when the store had cookies, so a request with none keeps any Cookie header
            // it already carried. Otherwise header() replaces that header.
            if (cookieHeader.length() > 0) {
                builder.header("Cookie", cookieHeader.toString());
            }

            // Rebuilds with the same method and body, so only the Cookie header can differ from
            // the incoming request.
            httpRequest = builder.method(httpRequest.method(), httpRequest.body()).build();

            URI uri = httpRequest.url().uri();

            Response httpResponse = chain.proceed(httpRequest);

            // Each Set-Cookie value is handed to the store against the request URI, so later
            // requests to that URI send it back.
            for (String value : httpResponse.headers("Set-Cookie")) {
                HttpCookie httpCookie = store.add(uri, value);
                // 保存cookie到webview中, 使得打开web和请求数据使用相同session
                CookieManager.getInstance().setCookie(url, httpCookie.getName() + "=" + httpCookie.getValue());
                // Logs only the cookie name, never its value.
                Log.info("====================>>>" + httpCookie.getName());
            }

            return httpResponse;
        });
        return this;
    }


    /**
     * 使用字符串转换器
     *
     * @return
     */
    public Request useStringConverterFactory() {
        // Only sets a flag. The converter is added when build() runs, so the order of these flag
        // calls does not matter.
        this.useStringConverterFactory = true;
        return this;
    }

    /**
     * 使用Gson转换器
     *
     * @return
     */
    public Request useGsonConverterFactory() {
        this.useGsonConverterFactory = true;
        return this;
    }

    /**
     * 使用进度报告转换器ProgressBodyConverterFactory
     *
     * @return
     */
    @Deprecated
    public Request useProgressBodyConverterFactory() {
        this.useProgressBodyConverterFactory = true;
        return this;
    }

    /**
     * 构建retrofit对象
     *
     * @return
     */
    Retrofit build() {

        // The client is built before the local Retrofit builder below shadows the builder field.
        // Each build() makes a new client from the same accumulated settings.
        OkHttpClient client = builder.build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(Application.getHost());
        // Retrofit asks converter factories in the order they were added, so when both flags are
        // set the string converter gets the first chance at each type.
        if (useStringConverterFactory) {
            builder.addConverterFactory(StringConverterFactory.create());
        }
        if (useGsonConverterFactory) {
            builder.addConverterFactory(GsonConverterFactory.create());

        }
        if (useProgressBodyConverterFactory) {
            builder.addConverterFactory(ProgressBodyConverterFactory.create());
        }
        // The RxJava2 adapter lets interfaces return Observable, as TextRequest does.
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client);

        return builder.build();
    }

    public <T> T build(Class<T> clazz) {

        // The Retrofit implementation that the proxy forwards every call to.
        T proxy = build().create(clazz);

        return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, new InvocationHandler() {

            @Override
            public Object invoke(Object invokedProxy, Method method, Object[] args) throws Throwable {

                // -1 means there is no such parameter. If several parameters carry the annotation,
                // the last index wins.
                int pathParam = -1, queryMapParam = -1;

                Annotation[][] annotations = method.getParameterAnnotations();

                if (annotations != null) {

                    for (int i = 0; i < annotations.length; i++) {
                        if (annotations[i] != null) {

                            for (int j = 0; j < annotations[i].length; j++) {
                                if (annotations[i][j] != null) {

                                    if (annotations[i][j].annotationType().equals(Path.class)) {
                                        pathParam = i;
                                    } else if (annotations[i][j].annotationType().equals(QueryMap.class)) {
                                        queryMapParam = i;
                                    }
                                }
                            }

                        }
                    }
                }

                Map<String, String> param = null;

                // 路径参数中带有查询串时, 拆出查询参数合并到QueryMap中
                if (pathParam >= 0) {
                    // For example, "list?page=2" becomes the path "list", and "page=2" goes to
                    // URLUtils.queryStringToMap. toString() also turns a non-String argument into
                    // text.
                    String url = args[pathParam].toString();

                    if (url.contains("?")) {
                        args[pathParam] = StringUtils.substringBefore(url, "?");
                        param = URLUtils.queryStringToMap(StringUtils.substringAfter(url, "?"));
                    } else {
                        args[pathParam] = url;
                    }

                }

                // The split-off parameters reach the request only when the method also has a
                // @QueryMap parameter.
                if (queryMapParam >= 0) {

                    Map<String, String> argParam = (Map<String, String>) args[queryMapParam];

                    // When the map argument is null, the split-off map is passed on as it is.
                    if (argParam == null && param != null) {

                    } else if (argParam != null && param != null) {
                        // Merges into the caller's own map, so that map is changed after the call,
                        // and split-off values overwrite keys with the same name.
                        argParam.putAll(param);
                        param = argParam;
                    } else if (argParam == null) {
                        // When neither map exists, an empty map is passed instead of null.
                        param = new HashMap<>();
                    } else {
                        param = argParam;
                    }

                    args[queryMapParam] = param;
                }

                // Calls the same method on the Retrofit implementation with the rewritten
                // arguments.
                return method.invoke(proxy, args);
            }
        });
    }


    /**
     * 创建Request对象
     *
     * @return
     */
    public static Request create() {
        return new Request();
    }

    public static class DefaultRequest {

        /**
         * Sends body as a blocking POST to url, resolved against Application.getHost(), and
         * returns the response text. Any failure is logged and gives null, as does an unsuccessful
         * response, for which Retrofit gives no body.
         */
        public static String httpPost(String url, String body) {

            // Uses the Retrofit instance directly rather than build(Class), so there is no query
            // splitting. The String argument selects the @Body overload of post.
            Call<String> call = create().useStringConverterFactory().build().create(TextSyncRequest.class).post(url, body);

            try {
                return call.execute().body();
            } catch (Exception e) {
                Log.error(e);
            }

            return null;
        }
    }
}
