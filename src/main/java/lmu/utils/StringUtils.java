package lmu.utils;

import java.util.Collection;
import java.util.stream.Collectors;

public class StringUtils {
	/** joins String.valueOf of each element, so null becomes "null" */
	public static String joinObjects(String sep, Collection<?> objs) {
		return objs.stream().map(String::valueOf).collect(Collectors.joining(sep));
	}
	public static String join(String sep, Collection<String> strs) {
		return String.join(sep, strs);
	}
}
