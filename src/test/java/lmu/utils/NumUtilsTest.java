/*
 * Runs NumUtils.main repeatedly with a capture of System.out, checking that it ends and prints
 * fixed lines. It then checks summary statistics, reduce, the t-test, binomial coefficients,
 * beta-binomial log values, comma decimals and NaN handling in corr.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class NumUtilsTest {
	/**
	 * Twenty runs of main must finish within 20 seconds.
	 */
	@Test(timeout = 20000)
	public void mainEnds() {
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			for(int i = 0; i < 20; i++) NumUtils.main(new String[] {"3", "1", "2"});
		} finally {
			System.setOut(old);
		}
		String out = bo.toString();
		// contains, not equals, because twenty runs repeat the same lines.
		assertTrue(out, out.contains("corr: 0.243\ncorr: 0.066\n3 elems min: 1 max. 3 sum: 6 median: 2 mean: 2.000 SD: 1.000\n"));
		assertTrue(out, out.contains("sorted: false\n4 elems min: -123.0 max. 123.0 sum: 3.0 median: 1.0 mean: 0.750 SD: 100.434\n"));
	}

	@Test
	public void statistics() {
		// Sorted 1 to 5 gives median 3, sum 15 and mean 3; the squared deviations total 10, and
		// sqrt(10 / 4) = 1.581, so SD divides by n - 1.
		assertEquals("5 elems min: 1 max. 5 sum: 15 median: 3 mean: 3.000 SD: 1.581", NumUtils.getNumInfo(Arrays.asList(5, 2, 3, 1, 4)).toString());
		assertEquals(3, NumUtils.reduce(Arrays.asList(1, 2, 3, 4, 5), "median"));
		assertEquals(1, NumUtils.reduce(Arrays.asList(1, 2), "nosuch"));
		assertEquals(0.02131, NumUtils.getTTestPvalue(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6)), 1e-5);
		// Means 2 and 5, each variance 1: sqrt(1/3 + 1/3) = 0.8165, and -3 / 0.8165 = -3.674.
		assertEquals(-3.674, NumUtils.getTTestStat(Arrays.asList(1, 2, 3), Arrays.asList(4, 5, 6)), 1e-3);
		assertEquals(10., NumUtils.choose(5, 2), 1e-9);
		// With n = 4 and a = b = 1, the value is log(1/5) = -1.609.
		assertEquals(-1.609, NumUtils.logBetaBinomVal(4, 1, 1, 2), 1e-3);
		// with a=b=1 each of the n+1 outcomes has probability 1/(n+1)
		assertEquals(Math.log(1 / 6.), NumUtils.logBetaBinomValD(5, 1, 1, 2), 1e-9);
		assertEquals(Math.log(1 / 3.), NumUtils.logBetaBinomValD(2, 1, 1, 1), 1e-9);
		// "1,5" is read with a comma as the decimal mark.
		assertEquals(Arrays.asList(1.5, 2.5), NumUtils.toDoubles(new String[] {"1,5", "2.5"}));
		assertTrue(Double.isNaN(NumUtils.corr(Arrays.asList(1., 2., Double.NaN).iterator(), Arrays.asList(1., 3., 2.).iterator(), null, false)));
	}
}
