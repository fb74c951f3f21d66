package works.tonny.mobile.common.utils;

import dev.utils.common.encrypt.MD5Utils;

/**
 * MD5 of a string as 32 lower-case hex digits.
 */
public class MD5 {

    /**
     * Equal strings give equal digests, so the result serves as a fixed-length key.
     */
    public static String encode(String text) {
        return MD5Utils.md5(text);
    }
}
