/*
 * Parses a matched group's text as an int or double; a group that matched nothing gives null,
 * which the parsers reject.
 */
package lmu.utils;

import java.util.regex.Matcher;

/**
 * Numbers from named groups of a match.
 */
public class RegexUtils {
	public static int getInt(Matcher m, String group) {
		return Integer.parseInt(m.group(group));
	}

	public static double getDouble(Matcher m, String group) {
		return Double.parseDouble(m.group(group));
	}

	public static int getInt(Matcher m, int group) {
		return Integer.parseInt(m.group(group));
	}
}
