// Stand-in for the outside augmentedTree interval library (own code): intervals are closed,
// [start, stop]. Queries scan a list kept sorted by start up to the first start past the query.
package augmentedTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

public class IntervalTree<T extends Interval> {
	ArrayList<T> sorted = new ArrayList<T>();
	boolean is_sorted = true;

	public void add(T i) {
		sorted.add(i);
		is_sorted = false;
	}
	/** adds the intervals with start <= maxStart that pass the test */
	void collect(int maxStart, Collection<T> result, Predicate<T> test) {
		if(!is_sorted) {
			sorted.sort(Comparator.comparingInt(Interval::getStart));
			is_sorted = true;
		}
		for(T i : sorted) {
			if(i.getStart() > maxStart) break;
			if(test.test(i)) result.add(i);
		}
	}
	/** intervals sharing at least one position with [start, stop] */
	public void getIntervalsIntersecting(int start, int stop, Collection<T> result) {
		collect(stop, result, i -> i.getStop() >= start);
	}
	/** intervals containing [start, stop] */
	public void getIntervalsSpanning(int start, int stop, Collection<T> result) {
		collect(start, result, i -> i.getStop() >= stop);
	}
	/** intervals intersecting [start, stop] with minStart <= start <= maxStart and minStop <= stop <= maxStop */
	public void getIntervals(int start, int stop, Collection<T> result, int minStart, int maxStart, int minStop, int maxStop) {
		collect(Math.min(stop, maxStart), result, i -> i.getStop() >= start && i.getStart() >= minStart && i.getStop() >= minStop && i.getStop() <= maxStop);
	}
	/** the intervals ending nearest before start */
	public void getIntervalsLeftNeighbor(int start, int stop, Collection<T> result) {
		int best = Integer.MIN_VALUE;
		for(T i : sorted) if(i.getStop() < start) best = Math.max(best, i.getStop());
		int b = best;
		collect(start, result, i -> i.getStop() < start && i.getStop() == b);
	}
	/** the intervals starting nearest after stop */
	public void getIntervalsRightNeighbor(int start, int stop, Collection<T> result) {
		int best = Integer.MAX_VALUE;
		for(T i : sorted) if(i.getStart() > stop) best = Math.min(best, i.getStart());
		int b = best;
		collect(b, result, i -> i.getStart() == b);
	}
}
