/*
 * Walks each key of values against owner; a null values map throws NullPointerException.
 */
package works.tonny.mobile.utils;

import java.util.Map;

public class BeanUtils {

    public static void copy(Object owner, Map<String, Object> values) {

        for ( String key : values.keySet() ) {

        }
    }
}
