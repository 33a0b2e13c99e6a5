/*
 * Turns one text into a value of A; SimpleTypeConverter returns lambdas of it.
 */
package lmu.utils;

public interface StringConverter<A> {
	A convert(String s);
}
