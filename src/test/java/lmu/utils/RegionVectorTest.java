package lmu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RegionVectorTest {
	/**
	 * Takes start and end pairs: rv(5, 12, 15, 35) adds [5,12) and [15,35).
	 */
	static RegionVector<Object> rv(int... b) {
		RegionVector<Object> rv = new RegionVector<Object>();
		for (int i = 0; i < b.length; i += 2)
			rv.addRegion(new Region1D<Object>(b[i], b[i + 1]));
		return rv;
	}

	// exons [10,20) [30,40) [50,60): 30 local positions
	RegionVector<Object> tr = rv(50, 60, 10, 20, 30, 40);

	@Test
	public void addingKeepsOrderAndMergesOverlaps() {
		assertEquals("10-20,30-40,50-60", tr.toString());
		assertEquals(10, tr.getX1());
		assertEquals(60, tr.getX2());
		// Length is the span 60 - 10 = 50; covered length adds only the exons, 3 × 10 = 30.
		assertEquals(50, tr.getLength());
		assertEquals(30, tr.getCoveredLength());
		// [5,12), [10,20), [15,35), [30,40) and [40,45) overlap or touch in a chain and become
		// 5-45; 50-60 stays apart.
		assertEquals(rv(5, 45, 50, 60), RegionVector.merge(Arrays.asList(tr, rv(5, 12, 15, 35, 40, 45))));
		assertEquals(rv(20, 30, 40, 50), tr.getInverseRegionVector());
		assertEquals(Arrays.asList(Pair.create(20, 30), Pair.create(40, 50)), tr.getInverseRegionVector().getRegionPairs());
		assertTrue(tr.compareTo(rv(10, 20, 30, 41)) < 0);
		assertFalse(tr.equals(new Region1D<Object>(10, 60)));
	}

	@Test
	public void cutLocalCountsFromTheFivePrimeEnd() {
		// Local 5 is position 15; locals 5 to 11 are 15-19 and then 30-31, giving [15,20) and
		// [30,32).
		assertEquals(rv(15, 20, 30, 32), tr.cutLocal(5, 12, false));
		// reversed: local 0 is the last position 59
		assertEquals(rv(58, 60), tr.cutLocal(0, 2, true));
		// Reversed, locals 0 to 9 are 59 down to 50, and 10 is 39, so locals 7 to 11 are 52, 51,
		// 50, 39, 38.
		assertEquals(rv(38, 40, 50, 53), tr.cutLocal(7, 12, true));
		assertEquals(tr, tr.cutLocal(0, 30, true));
	}

	@Test
	public void convertToInnerAndSubVectors() {
		RegionVector<Object> read = rv(18, 20, 30, 33);
		// 18 and 19 are locals 8 and 9, and 30-32 are 10-12, giving [8,13); reversed, each local
		// becomes 29 - local, giving [17,22).
		assertEquals(rv(8, 13), RegionVector.convertToInner(tr, false, read));
		assertEquals(rv(17, 22), RegionVector.convertToInner(tr, true, read));
		// a block reaching into an intron is not inside the transcript
		assertNull(RegionVector.convertToInner(tr, false, rv(18, 21)));
		assertTrue(tr.isSubVector(read));
		// skipping the middle exon: covered, but not one piece
		RegionVector<Object> skip = rv(18, 20, 50, 52);
		assertFalse(tr.isSubVector(skip));
		assertTrue(tr.isSubVector(skip, false));
		assertFalse(read.isSubVector(tr));
	}
}
