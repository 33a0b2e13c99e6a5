package lmu.utils;

import java.util.regex.Matcher;

/**
 * Values of regex groups.
 */
public class RegexUtils {
	public static int getInt(Matcher m, int group) {
		return Integer.parseInt(m.group(group));
	}
}
