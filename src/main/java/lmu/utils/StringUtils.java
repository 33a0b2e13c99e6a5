/*
 * Joins strings or objects with a separator, either as given, through String.valueOf, or through a
 * mapping function, and builds random strings from a fixed alphabet.
 */
package lmu.utils;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StringUtils {
	/** joins String.valueOf of each element, so null becomes "null" */
	public static String joinObjects(String sep, Collection<?> objs) {
		return objs.stream().map(String::valueOf).collect(Collectors.joining(sep));
	}
	public static String join(String sep, Collection<String> strs) {
		return String.join(sep, strs);
	}

	/** letters and digits only */
	public static String generateRandomString(int len) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		// Math.random() is below 1, so the index stays within 0..61 of the 62 characters.
		for(int i = 0; i < len; i++) sb.append(chars.charAt((int)(Math.random() * chars.length())));
		return sb.toString();
	}
	public static String join(String sep, String[] parts) { return String.join(sep, parts); }
	/** joins the elements as f turns them into text */
	public static <A> String joinObjects(String sep, Collection<A> objs, Function<? super A,String> f) {
		return objs.stream().map(f).collect(Collectors.joining(sep));
	}
	public static <A> String join(String sep, Collection<A> objs, Function<? super A,String> f) { return joinObjects(sep, objs, f); }
}
