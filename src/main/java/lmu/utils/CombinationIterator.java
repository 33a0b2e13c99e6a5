package lmu.utils;

import java.util.Vector;

/**
 * Enumerates the subsets of data with minSize to maxSize elements, smaller sizes first, each size
 * in lexicographic order of the positions. Size 0 gives the empty subset once.
 */
public class CombinationIterator<A> {
	Vector<A> data;
	int max;
	int[] idx;
	int[] last = new int[0];
	boolean more;

	public CombinationIterator(Vector<A> data, int minSize, int maxSize) {
		this.data = data;
		this.max = Math.min(maxSize, data.size());
		start(minSize);
	}
	void start(int k) {
		more = k <= max;
		idx = new int[Math.max(k, 0)];
		for(int i = 0; i < idx.length; i++) idx[i] = i;
	}
	public boolean hasNext() { return more; }

	public Vector<A> nextData() {
		last = idx.clone();
		int n = data.size(), k = idx.length, i = k - 1;
		while(i >= 0 && idx[i] == n - k + i) i--;
		if(i < 0) {
			start(k + 1);
		} else {
			idx[i]++;
			for(int j = i + 1; j < k; j++) idx[j] = idx[j - 1] + 1;
		}
		Vector<A> ret = new Vector<A>();
		for(int p : last) ret.add(data.get(p));
		return ret;
	}
	/** positions in data of the subset last returned by nextData (a new vector) */
	public Vector<Integer> getIndeces() {
		Vector<Integer> ret = new Vector<Integer>();
		for(int p : last) ret.add(p);
		return ret;
	}
}
