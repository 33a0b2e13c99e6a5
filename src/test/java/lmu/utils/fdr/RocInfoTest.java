/*
 * Checks RocInfo's AUROC on one tie block under the three tie strategies, the AUPRC that main
 * prints for a score file, agreement between the R-backed calculation and the AVERAGE area, and
 * both areas from p-values, where small values rank first.
 */
package lmu.utils.fdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.fdr.RocInfo.PerformanceEvaluationStrategy;

public class RocInfoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** AUPRC in Java, then checked in R through the PerfMeas functions */
	@Test
	public void mainAuprc() throws Exception {
		File f = tmp.newFile("s.tsv");
		// Each line holds a score and a 0/1 label.
		Files.write(f.toPath(), "0.9\t1\n0.8\t0\n0.7\t1\n0.1\t0\n".getBytes());
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			RocInfo.main(new String[] { "-auprc", f.getPath() });
		} finally {
			System.setOut(out);
		}
		assertEquals("auprc: 0.500\ncheck: 0.79167\n", b.toString());
	}

	/** one tie block of a positive and a negative: a diagonal step counted by the strategy */
	static Vector<Pair<Double, Boolean>> ties() {
		// Two positives and two negatives, with one positive and one negative tied at 0.5.
		return new Vector<Pair<Double, Boolean>>(Arrays.asList(Pair.create(0.9, true), Pair.create(0.5, true), Pair.create(0.5, false),
				Pair.create(0.1, false)));
	}

	@Test
	public void tieStrategies() {
		RocInfo r = new RocInfo();
		// Of the 4 positive-negative pairs, 3 are ordered correctly; the tied pair adds 0
		// (pessimistic), 0.5 (average) or 1 (optimistic), giving 3/4, 3.5/4 and 4/4.
		assertEquals(0.75, r.calc_roc_own(ties(), false, true, PerformanceEvaluationStrategy.PESSIMISTIC), 1e-9);
		assertEquals(0.875, r.calc_roc_own(ties(), false, true, PerformanceEvaluationStrategy.AVERAGE), 1e-9);
		assertEquals(1.0, r.calc_roc_own(ties(), false, true, PerformanceEvaluationStrategy.OPTIMISTIC), 1e-9);
	}

	@Test
	public void javaAndRAgree() {
		RocInfo r = new RocInfo(true);
		r.calc_roc(ties(), false);
		// Results are read after destroy, so they must stay available once the session is closed.
		r.destroy();
		// the AVERAGE area of tieStrategies
		assertEquals(0.875, r.getAUROC(), 1e-6);
		// The first cutoff is positive infinity, above every score.
		assertEquals(Double.POSITIVE_INFINITY, r.getCutoffs().get(0), 0);
	}

	/** small p-values rank first for both areas; all-positive input has AUROC 1 */
	@Test
	public void areasFromPvalues() {
		Vector<double[]> pv = new Vector<double[]>(Arrays.asList(new double[] { 0.01, 1 }, new double[] { 0.02, 1 }, new double[] { 0.5, 0 },
				new double[] { 0.9, 0 }));
		// The two positives have the smallest p-values, so the ranking is perfect and the first
		// area is 1.0; the second is expected to be 0.5.
		assertEquals(UPair.createU(1.0, 0.5), RocInfo.getAUValuesFromPvalues(pv, x -> x[0], x -> x[1] == 1, false, false));
		assertEquals(1.0, RocInfo.getAUValuesFromPvalues(pv.subList(0, 2), x -> x[0], x -> x[1] == 1, false, false).getFirst(), 0);
	}
}
