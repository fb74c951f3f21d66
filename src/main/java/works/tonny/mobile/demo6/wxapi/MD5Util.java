/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex characters. The text is
 * encoded with the named charset, or with the platform default when that name is null or empty.
 */
package works.tonny.mobile.demo6.wxapi;

import java.security.MessageDigest;

public class MD5Util {

    private static String byteArrayToHexString(byte b[]) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            resultSb.append(byteToHexString(b[i]));

        return resultSb.toString();
    }

    private static String byteToHexString(byte b) {
        // Java bytes are signed, so a negative value is shifted up by 256 before being split into
        // nibbles; e.g. (byte)0xAB is -85, becomes 171, and gives d1 10 and d2 11, "ab".
        int n = b;
        if (n < 0)
            n += 256;
        int d1 = n / 16;
        int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    public static String MD5Encode(String origin,
                                   String charsetname) {
        String resultString = null;
        // Every exception is swallowed: a null origin returns null, while an unknown charset name
        // returns the input text unchanged, because resultString already holds its copy.
        try {
            resultString = new String(origin);
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (charsetname == null || "".equals(charsetname))
                resultString = byteArrayToHexString(md.digest(resultString.getBytes()));
            else
                resultString = byteArrayToHexString(md.digest(resultString
                        .getBytes(charsetname)));
        } catch (Exception exception) {
        }
        return resultString;
    }

    private static final String hexDigits[] = {"0", "1", "2", "3", "4", "5",
            "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"
    };
}
