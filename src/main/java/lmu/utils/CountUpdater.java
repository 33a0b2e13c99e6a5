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
	String name = "counts";

	public CountUpdater() {
	}
	public CountUpdater(String name) {
		this.name = name;
	}
	/** prints the name and the n highest counts (all for n < 0) to stdout */
	public void printBestN(int n) {
		Vector<Pair<A,Integer>> sorted = getSortedCounts();
		System.out.printf("%s:\n", name);
		for(int i = 0; i < sorted.size() && (n < 0 || i < n); i++) System.out.printf("\t%s\t%d\n", sorted.get(i).getFirst(), sorted.get(i).getSecond());
	}
}
