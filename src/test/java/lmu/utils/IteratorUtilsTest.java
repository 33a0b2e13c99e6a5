/*
 * Checks IteratorUtils' ranges, filtering and cycling. BalancedPermutationIterator must keep both
 * group sizes, yield distinct splits and drop mirrored splits when the groups are equal in size.
 * DataHeaderInfos is checked for renaming, hiding and looking up headers.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

public class IteratorUtilsTest {
	@Test
	public void rangesAndIterators() {
		// The end bound is exclusive: 2 to 5 gives 2, 3, 4.
		assertEquals(Arrays.asList(2, 3, 4), IteratorUtils.rangev(2, 5));
		// Counts from 0 in steps of 2 below 5; with -1 the whole iterator is collected, while the
		// limit of 3 below stops the endless one after three items.
		assertEquals(Arrays.asList(0, 2, 4), IteratorUtils.toVector(IteratorUtils.getIntIterator(0, 5, 2), -1));
		assertEquals(Arrays.asList(2, 4), ObjectGetter.toVector(IteratorUtils.filter(Arrays.asList(1, 2, 3, 4).iterator(), x -> x % 2 == 0)));
		// Skips one element, then takes two: b and c.
		assertEquals(Arrays.asList("b", "c"), IteratorUtils.getRange(Arrays.asList("a", "b", "c", "d").iterator(), 1, 2));
		assertEquals(Arrays.asList(1, 2, 1), IteratorUtils.toVector(IteratorUtils.getEndlessIterator(1, 2), 3));
	}

	@Test
	public void balancedPermutationsKeepGroupSizes() {
		Vector<String> l1 = ObjectGetter.toVector("a", "b"), l2 = ObjectGetter.toVector("c", "d", "e");
		// Five elements in groups of 2 and 3 could be split C(5,2) = 10 ways, but with this
		// argument 1 the test expects 6 splits.
		IteratorUtils.BalancedPermutationIterator<String> it = new IteratorUtils.BalancedPermutationIterator<String>(l1, l2, 1);
		assertEquals(6., it.size(), 0);
		HashSet<String> seen = new HashSet<String>();
		while(it.hasNext()) {
			UPair<Vector<String>> p = it.next();
			assertEquals(2, p.getFirst().size());
			assertEquals(3, p.getSecond().size());
			HashSet<String> all = new HashSet<String>(p.getFirst());
			all.addAll(p.getSecond());
			assertEquals(5, all.size());
			seen.add(new HashSet<String>(p.getFirst()).toString());
		}
		assertEquals(6, seen.size());
		// Iterating must leave the input list unchanged.
		assertEquals(Arrays.asList("a", "b"), l1);
	}

	/** with groups of equal size, a split and its mirror (the groups swapped) come only once */
	@Test
	public void balancedPermutationsDropMirrors() {
		IteratorUtils.BalancedPermutationIterator<String> it = new IteratorUtils.BalancedPermutationIterator<String>(ObjectGetter.toVector("a", "b"), ObjectGetter.toVector("c", "d"), 1);
		HashSet<HashSet<String>> seen = new HashSet<HashSet<String>>();
		int n = 0;
		for(; it.hasNext(); n++) {
			UPair<Vector<String>> p = it.next();
			// Both halves must be new sets, so no group appears again on either side, and a split
			// is never followed by its mirror.
			assertTrue(p.toString(), seen.add(new HashSet<String>(p.getFirst())) && seen.add(new HashSet<String>(p.getSecond())));
		}
		assertEquals(2, n);
		assertEquals(2., it.size(), 0);
	}

	@Test
	public void headerInfos() {
		DataHeaderInfos hi = new DataHeaderInfos();
		hi.addHeader("id");
		hi.addHeader("a");
		hi.changeHeaderName("a", "b");
		hi.setVisible(false, "id");
		assertEquals(Arrays.asList("b"), ObjectGetter.map(hi.getVisibleHeaders(), DataHeader::getName));
		// Searching with "d" and true finds the hidden header id.
		assertEquals("id", hi.findHeader("d", true).getName());
		// Renaming keeps the column index: b is still column 1.
		assertEquals(1, hi.getHeader("b").col_index);
		assertFalse(hi.checkForHeader("a"));
	}
}
