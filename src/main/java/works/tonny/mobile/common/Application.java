/*
 * Keeps the running Application in a static field at onCreate so static methods can reach
 * resources, preferences and the subclass's abstract hooks from anywhere; every such method needs
 * onCreate to have run first. The signed-in user is cached statically and stored as JSON under the
 * preference key "user": getCurrentUser loads it lazily, and saveUser and logout update the cache
 * and the preference together.
 */
package works.tonny.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;

import okhttp3.Interceptor;

import works.tonny.mobile.common.utils.DipUtils;
import works.tonny.mobile.common.utils.Version;

/**
 * Static facade of the running application: its host and urls, preferences, the signed-in user,
 * version and the Retrofit services. A subclass supplies the app-specific parts.
 */
public abstract class Application extends android.app.Application {

    private static Application instance;

    private static User user;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Cleared so the first getCurrentUser reads it again from preferences.
        user = null;
        DipUtils.init(this);
    }

    public abstract void onExit();

    protected abstract int customActionBarTitle();

    protected abstract int defaultIcon();

    protected abstract Class defaultLoginActivity();

    protected abstract <T> T defaultRetrofit(Class<T> cz, Interceptor... interceptors);

    public static Context getContext() {
        return instance;
    }

    /**
     * The one host setting; every server path is relative to it.
     */
    public static String getHost() {
        return instance.getString(R.string.host);
    }

    public static String getUrl(int stringResId) {
        return getUrl(instance.getString(stringResId));
    }

    public static String getUrl(String path) {
        // Null and any path with a scheme come back unchanged; otherwise one slash joins host and
        // path, so host h with "a/b" or "/a/b" both give h/a/b.
        if (path == null || path.contains("://")) return path;
        return getHost() + (path.startsWith("/") ? "" : "/") + path;
    }

    public static SharedPreferences getPreferences() {
        // One private preferences file, named after the package, holds all the app's settings and
        // the user.
        return instance.getSharedPreferences(instance.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * The signed-in user, or an empty one (no user name) when nobody has signed in.
     */
    public static User getCurrentUser() {
        if (user == null) {
            String json = getPreferences().getString("user", null);
            // With nothing stored, a fresh User with all fields null stands for nobody signed in.
            user = json == null ? new User() : new Gson().fromJson(json, User.class);
        }
        return user;
    }

    public static void saveUser(User u) {
        user = u;
        getPreferences().edit().putString("user", new Gson().toJson(u)).apply();
    }

    public static void logout() {
        // An empty User rather than null, so later getCurrentUser calls return it without reading
        // preferences.
        user = new User();
        getPreferences().edit().remove("user").apply();
    }

    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to "1.0" when the package info cannot be found.
            return "1.0";
        }
    }

    public static Version getVersion() {
        return new Version(getVersionName());
    }

    public static String getName() {
        // Reads labelRes, so the application label must be given as a string resource.
        return instance.getString(instance.getApplicationInfo().labelRes);
    }

    public static int getDefaultIcon() {
        return instance.defaultIcon();
    }

    public static int getCustomActionBarTitle() {
        return instance.customActionBarTitle();
    }

    public static Class loginActivity() {
        return instance.defaultLoginActivity();
    }

    public static <T> T createRetrofit(Class<T> api) {
        return instance.defaultRetrofit(api);
    }

    public static <T> T createRetrofit(Class<T> api, Interceptor... interceptors) {
        return instance.defaultRetrofit(api, interceptors);
    }
}
