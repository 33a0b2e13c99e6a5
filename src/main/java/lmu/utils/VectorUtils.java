package lmu.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.function.ToIntBiFunction;

public class VectorUtils {
	/**
	 * Binary search in a vector sorted by cmp(element, key). Returns (found, position): the
	 * position of the first element not smaller than key, i.e. the match or the insertion point
	 * (size() when key is larger than all).
	 */
	public static <A,B> Pair<Boolean,Integer> binarySearch(Vector<A> sorted, B key, ToIntBiFunction<A,B> cmp) {
		int lo = 0, hi = sorted.size();
		while(lo < hi) {
			int mid = (lo + hi) >>> 1;
			if(cmp.applyAsInt(sorted.get(mid), key) < 0) lo = mid + 1;
			else hi = mid;
		}
		return Pair.create(lo < sorted.size() && cmp.applyAsInt(sorted.get(lo), key) == 0, lo);
	}
	public static Pair<Boolean,Integer> binarySearch(Vector<Integer> sorted, int key) {
		return binarySearch(sorted, key, Integer::compare);
	}
	/** a new vector with the elements of all given collections in order */
	@SafeVarargs
	public static <A> Vector<A> join(Collection<? extends A>... cols) { return join(Arrays.asList(cols)); }
	/** the elements from .. to-1, to clipped to the size */
	public static <A> Vector<A> slice(Vector<A> v, int from, int to) { return new Vector<A>(v.subList(from, Math.min(to, v.size()))); }
	/** consecutive blocks of blocksize elements; the last may be shorter */
	public static <A> Vector<Vector<A>> pack(Vector<A> v, int blocksize) {
		Vector<Vector<A>> ret = new Vector<Vector<A>>();
		for(int i = 0; i < v.size(); i += blocksize) ret.add(slice(v, i, i + blocksize));
		return ret;
	}
	/** the elements of all collections of cols in order */
	public static <A> Vector<A> join(Collection<? extends Collection<? extends A>> cols) {
		Vector<A> ret = new Vector<A>();
		for(Collection<? extends A> c : cols) ret.addAll(c);
		return ret;
	}
}
