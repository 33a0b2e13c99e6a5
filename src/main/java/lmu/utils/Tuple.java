/*
 * Wraps a string array as a value key: equality, hash code and text all follow the elements in
 * order, so equal contents match in hash maps and sets.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Collection;

/** an immutable sequence of strings with value equality */
public class Tuple {
	final String[] vals;

	Tuple(String[] vals) {
		this.vals = vals;
	}

	public static Tuple tupleFromCollection(Collection<String> c) {
		// The empty array only gives the type; toArray returns a new array in the collection's
		// iteration order.
		return new Tuple(c.toArray(new String[0]));
	}

	public int cardinality() {
		return vals.length;
	}

	public String getAsString(int i) {
		return vals[i];
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Tuple && Arrays.equals(vals, ((Tuple)o).vals);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(vals);
	}

	@Override
	public String toString() {
		return Arrays.toString(vals);
	}
}
