/*
 * Holds two mutable values. Equality and hash use both values through Objects. Ordering compares
 * the first values and then the second ones, and a null sorts before any non-null value.
 */
package lmu.utils;

import java.util.Objects;

/**
 * Two values; ordered by the first, then by the second (both must be Comparable for sorting).
 */
public class Pair<A,B> implements Comparable<Pair<A,B>> {
	A first;
	B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}
	public static <A,B> Pair<A,B> create(A first, B second) { return new Pair<A,B>(first, second); }

	public A getFirst() { return first; }
	public B getSecond() { return second; }

	@SuppressWarnings("unchecked")
	static int compareObj(Object a, Object b) {
		// The same reference, which includes two nulls, counts as equal. Otherwise a non-null
		// value must be Comparable, or a ClassCastException results.
		if(a == b) return 0;
		if(a == null) return -1;
		if(b == null) return 1;
		return ((Comparable<Object>)a).compareTo(b);
	}
	@Override
	public int compareTo(Pair<A,B> o) {
		int c = compareObj(first, o.first);
		return c != 0 ? c : compareObj(second, o.second);
	}
	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Pair)) return false;
		Pair<?,?> p = (Pair<?,?>)o;
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}
	@Override
	public int hashCode() { return Objects.hash(first, second); }
	@Override
	public String toString() { return "(" + first + "," + second + ")"; }
	/**
	 * This builds a new pair and leaves p unchanged.
	 */
	public static <A,B> Pair<B,A> swap(Pair<A,B> p) { return new Pair<B,A>(p.second, p.first); }
	public void setFirst(A first) { this.first = first; }
	public void setSecond(B second) { this.second = second; }
}
