/*
 * Returns the MD5 digest of a string's default-charset bytes as 32 lowercase hex characters.
 */
package dev.utils.common.encrypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	public static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("md5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("没有md5这个算法！");
        }
        // toString(16) drops leading zero digits: a first byte of 0x0a gives 31 characters, so the
        // loop below prepends one zero.
        BigInteger bi = new BigInteger(1, hash);
        String ret = bi.toString(16);
        // 左侧补零到 32 位
        while (ret.length() < 32) {
        	ret = "0" + ret;
        }
        return ret;
    }
	
	
}
