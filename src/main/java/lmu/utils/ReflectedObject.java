package lmu.utils;

/**
 * Describes where a column's value sits in a row: its name and its position.
 */
public class ReflectedObject {
	String name;
	int index;

	public ReflectedObject(String name, int index) {
		this.name = name;
		this.index = index;
	}
}
