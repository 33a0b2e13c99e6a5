/*
 * Walks an array from index 0 upward with a cursor that next advances. The static getters give
 * boxed iterators over int, long, double and float arrays.
 */
package lmu.utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array; the static getters box the primitive arrays.
 */
public class CollectionIterator<A> implements Iterator<A> {
	A[] data;
	int idx = 0;

	public CollectionIterator(A[] data) {
		this.data = data;
	}
	@Override
	public boolean hasNext() { return idx < data.length; }
	@Override
	public A next() {
		// Past the end, next throws instead of reading beyond the array.
		if(!hasNext()) throw new NoSuchElementException();
		return data[idx++];
	}

	public static Iterator<Integer> getIterator(int[] data) { return Arrays.stream(data).iterator(); }
	public static Iterator<Long> getIterator(long[] data) { return Arrays.stream(data).iterator(); }
	public static Iterator<Double> getIterator(double[] data) { return Arrays.stream(data).iterator(); }
	/**
	 * The JDK has no float stream, so each value is boxed by index through ObjectGetter.mapIndex.
	 */
	public static Iterator<Float> getIterator(float[] data) { return ObjectGetter.mapIndex(data.length, i -> data[i]).iterator(); }
}
