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
 * Process-wide cookie store; get returns only the cookies whose domain and path match the URI, so
 * a cookie set by one host goes back to that host alone.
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
     * with value "abc". Domain and Path are applied to the cookie; other attributes are collected
     * but not applied.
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
                    // The first non-attribute pair is the cookie; later ones, such as "Max-Age" or
                    // "SameSite", are attributes. If every pair is an attribute, name stays null.
                    if (name == null) name = k;
                }
            }
        }

        HttpCookie httpCookie = new HttpCookie(name, (String) values.get(name));
        // A Domain cookie, kept with a leading dot, goes to that domain and its subdomains.
        if (StringUtils.isNotEmpty((String) values.get("Domain"))) {
            httpCookie.setDomain("." + StringUtils.removeStart((String) values.get("Domain"), "."));
        }
        httpCookie.setPath((String) values.get("Path"));

        add(uri, httpCookie);

        return httpCookie;

    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // Without Domain the cookie goes back to the setting host only, without Path to the
        // request's folder and below. A cookie replaces the one of the same name, domain and path.
        if (cookie.getDomain() == null) cookie.setDomain(uri.getHost());
        if (cookie.getPath() == null || !cookie.getPath().startsWith("/")) {
            cookie.setPath(StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(uri.getPath(), "/"), "/"));
        }
        httpCookies.put(cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath(), cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // Returns a fresh list of the cookies for the URI's host and path, so callers may modify
        // it without touching the store.
        String host = uri.getHost(), path = StringUtils.defaultIfEmpty(uri.getPath(), "/");
        List<HttpCookie> cookies = new ArrayList<>();
        for (HttpCookie cookie : httpCookies.values()) {
            String domain = cookie.getDomain(), prefix = cookie.getPath();
            boolean domainMatches = domain.startsWith(".")
                    ? host.equalsIgnoreCase(domain.substring(1)) || StringUtils.endsWithIgnoreCase(host, domain)
                    : host.equalsIgnoreCase(domain);
            boolean pathMatches = path.startsWith(prefix)
                    && (path.length() == prefix.length() || prefix.endsWith("/") || path.charAt(prefix.length()) == '/');
            if (domainMatches && pathMatches) cookies.add(cookie);
        }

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
