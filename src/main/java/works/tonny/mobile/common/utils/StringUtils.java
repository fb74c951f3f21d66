/*
 * Tests whether a string consists only of CJK ideographs.
 */
package works.tonny.mobile.common.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static boolean isAllChinese(String str) {
		String regEx = "^[\u4e00-\u9fa5]+$";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		// The anchored pattern needs at least one character, so an empty string gives false.
		if (m.find()) {
			return true;
		}
		return false;
	}
}
