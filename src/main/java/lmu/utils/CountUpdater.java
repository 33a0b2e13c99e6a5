package lmu.utils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Counts per key.
 */
public class CountUpdater<A> {
	HashMap<A,Integer> counts = new HashMap<A,Integer>();

	public void update(A key, int n) {
		MapBuilder.update(counts, key, n);
	}
	/** (key, count) pairs, highest count first */
	public Vector<Pair<A,Integer>> getSortedCounts() {
		Vector<Pair<A,Integer>> ret = new Vector<Pair<A,Integer>>();
		counts.forEach((k, v) -> ret.add(Pair.create(k, v)));
		ret.sort((a, b) -> Integer.compare(b.getSecond(), a.getSecond()));
		return ret;
	}
}
