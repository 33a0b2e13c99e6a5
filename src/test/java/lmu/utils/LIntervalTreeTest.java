/*
 * Fills an LIntervalTree of int pairs, built with start and end accessors. It then checks
 * intersecting, spanning and neighbour queries, getAround, getIntervals, and that newInstance and
 * clear give empty trees.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class LIntervalTreeTest {
	/**
	 * Turns intervals into "start-end" strings in a set, so query results compare regardless of
	 * order.
	 */
	static HashSet<String> names(Vector<int[]> v) {
		return new HashSet<String>(ObjectGetter.map(v, x -> x[0] + "-" + x[1]));
	}
	static HashSet<String> set(String... s) { return new HashSet<String>(Arrays.asList(s)); }

	@Test
	public void queries() {
		LIntervalTree<int[]> t = new LIntervalTree<int[]>(x -> x[0], x -> x[1]);
		for(int[] i : new int[][] {{20, 30}, {1, 5}, {4, 10}, {12, 12}}) t.add(i);
		// 1-5 touches the query at 5 and still counts, so both ends are inclusive.
		assertEquals(set("1-5", "4-10"), names(t.getIntersecting(5, 6)));
		assertEquals(set("12-12", "20-30"), names(t.getIntersecting(new int[] {12, 20})));
		// Only 4-10 covers all of 5-6; 1-5 ends at 5.
		assertEquals(set("4-10"), names(t.getSpanning(5, 6)));
		// true looks to the left of 11-15 and finds 4-10; false looks to the right of 13-15 and
		// finds 20-30; nothing lies to the left of 0.
		assertEquals(set("4-10"), names(t.getNeighBours(11, 15, true)));
		assertEquals(set("20-30"), names(t.getNeighBours(13, 15, false)));
		assertEquals(set(), names(t.getNeighBours(0, 0, true)));
		assertEquals(Arrays.asList("12-12", "4-10"), ObjectGetter.map(t.getAround(11, 11), x -> x[0] + "-" + x[1]));
		assertEquals(set("4-10"), names(t.getIntervals(0, 100, 2, 10, 6, 20)));
		// newInstance starts empty: only the new interval is found, not the four in t.
		LIntervalTree<int[]> t2 = t.newInstance();
		t2.add(new int[] {1, 2});
		assertEquals(set("1-2"), names(t2.getIntersecting(0, 100)));
		t.clear();
		assertEquals(set(), names(t.getIntersecting(0, 100)));
	}
}
