/*
 * Splits a URL query string into an ordered map of decoded names and values.
 */
package works.tonny.mobile.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Url helpers.
 */
public class URLUtils {

    /**
     * "page=2&size=10" gives {page=2, size=10}; values are url-decoded.
     */
    public static Map<String, String> queryStringToMap(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            // Only the first '=' splits the pair, so "a=1=2" gives a → "1=2", and a bare "flag"
            // gives flag → "". A repeated name keeps its last value.
            int i = pair.indexOf('=');
            String name = i < 0 ? pair : pair.substring(0, i);
            String value = i < 0 ? "" : pair.substring(i + 1);
            try {
                map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape such as "%zz" makes decoding throw; then both the name and
                // the value are kept undecoded.
                map.put(name, value);
            }
        }
        return map;
    }
}
