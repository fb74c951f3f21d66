package works.tonny.mobile.common.http;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Process-wide cookie store keyed by cookie name only; the URI is ignored, so a cookie set by one
 * host is returned for every host.
 */
public class CookieStoreHandler implements CookieStore {

    /**
     * Maps lower-cased attribute names to their canonical form so attribute pairs are not taken
     * for the cookie's own name.
     */
    static Map<String, String> keyMap = new HashMap<>();

    static {
        keyMap.put("expires", "Expires");
        keyMap.put("comment", "Comment");
        keyMap.put("commenturl", "CommentURL");
        keyMap.put("discard", "Discard");
        keyMap.put("portlist", "Portlist");
        keyMap.put("domain", "Domain");
        keyMap.put("maxage", "MaxAge");
        keyMap.put("path", "Path");
        keyMap.put("secure", "Secure");
        keyMap.put("version", "Version");
    }

    private static CookieStoreHandler cookieStoreHandler = new CookieStoreHandler();

    public static CookieStoreHandler getInstance() {
        return cookieStoreHandler;
    }

    private Map<String, HttpCookie> httpCookies = new HashMap<>();

    private CookieStoreHandler() {

    }

    /**
     * Parses one Set-Cookie style string, for example "sid=abc; Path=/" gives a cookie named "sid"
     * with value "abc". Attributes are collected but not applied to the cookie.
     */
    public HttpCookie add(URI uri, String cookies) {
        String[] cs = cookies.split(";");
        Map<String, Object> values = new HashMap<>();

        String name = null;
        for (int i = 0; i < cs.length; i++) {
            String c = cs[i];
            // Segments without '=' or starting with '=' are skipped, such as "Secure" or
            // "HttpOnly".
            if (c.indexOf('=') > 0) {
                String k = StringUtils.substringBefore(c, "=").trim();
                String v = StringUtils.substringAfter(c, "=").trim();

                String key = k.toLowerCase();
                if (keyMap.containsKey(key))
                    values.put(keyMap.get(key), v);
                else {
                    values.put(k, v);
                    // The last non-attribute pair wins as the name. If every pair is an attribute,
                    // name stays null.
                    name = k;
                }
            }
        }

        HttpCookie httpCookie = new HttpCookie(name, (String) values.get(name));

        add(uri, httpCookie);

        return httpCookie;

    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // A cookie with the same name replaces the earlier one whatever its URI.
        httpCookies.put(cookie.getName(), cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Returns a fresh copy, so callers may modify the list without touching the store.
        Collection<HttpCookie> cs = httpCookies.values();
        List<HttpCookie> cookies = new ArrayList<>();
        cookies.addAll(cs);

        return cookies;
    }

    @Override
    public List<HttpCookie> getCookies() {
        Collection<HttpCookie> cs = httpCookies.values();
        List<HttpCookie> cookies = new ArrayList<>();
        cookies.addAll(cs);

        return cookies;
    }

    @Override
    public List<URI> getURIs() {
        return null;
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return false;
    }

    @Override
    public boolean removeAll() {
        httpCookies.clear();

        return true;
    }
}
