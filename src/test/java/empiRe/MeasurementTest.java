/*
 * Tests Measurement, which holds the replicate values of two conditions for one id. The tests read
 * and write its tab-separated tables, with and without parent proteins, and check each
 * normalisation type and the total-count factors. They also cover summing peptides into a protein,
 * the t-test baseline with its FDR and performance figures, and the pessimistic shuffle. Small
 * inputs built with v keep every expected number checkable by hand.
 */
package empiRe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MeasurementTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a mutable Vector from the given values so that the expected lists can be written
	 * inline.
	 */
	static Vector<Double> v(Double... d) {
		return new Vector<>(Arrays.asList(d));
	}

	@Test
	public void tableReadAndWrittenBack() throws Exception {
		File f = tmp.newFile("m.tsv");
		// In g1, condition 1 holds (10, 20) and condition 2 holds (40, 80); g2 is flat at 5.
		Files.write(f.toPath(), List.of("id\tis_true\tc1.rep1\tc1.rep2\tc2.rep1\tc2.rep2", "g1\ttrue\t10\t20\t40\t80", "g2\tfalse\t5\t5\t5\t5"));
		Vector<Measurement> mes = Measurement.read(f);
		assertEquals(2, mes.size());
		Measurement g1 = mes.get(0);
		assertTrue(g1.is_true);
		assertEquals(v(10., 20.), g1.getData().getFirst());
		// Condition 2 is four times condition 1, so the log2 fold change is 2.
		assertEquals(2.0, g1.getMeasurableFoldChange(), 1e-9);
		// The pairwise log2 ratios go c2 over c1 for each c1 in turn: 40/10 gives 2, 80/10 gives
		// 3, 40/20 gives 1 and 80/20 gives 4, which is 2.
		assertEquals(v(2., 3., 1., 2.), g1.getFCs(false));

		File out = tmp.newFile("out.tsv");
		Measurement.write(mes, out);
		// The header that is written back is identical to the one that was read.
		assertEquals(Files.readAllLines(f.toPath()).get(0), Files.readAllLines(out.toPath()).get(0));
		Vector<Measurement> back = Measurement.read(out);
		assertEquals(mes.toString(), back.toString());
		assertEquals(false, back.get(1).is_true);

		HashMap<Measurement, Vector<Measurement>> p2c = new HashMap<>();
		p2c.put(new Measurement("P", null, null, true), mes);
		File pep = tmp.newFile("pep.tsv");
		Measurement.write(p2c, pep);
		// Writing with parents prefixes each peptide id with its parent's id and a dot, and
		// readPep2Parent maps it back.
		assertEquals("P", Measurement.readPep2Parent(pep).get("P.g2"));
		assertEquals("P.g1", Measurement.read(pep).get(0).getId());
	}

	/** every normalisation removes a sample whose depth is twice the others' */
	@Test
	public void normalisationRemovesDepth() {
		for (Measurement.NormalizationType nt : Measurement.NormalizationType.values()) {
			Vector<Measurement> mes = new Vector<>();
			for (double d : new double[] {10, 30, 5, 70}) {
				// In both conditions the second sample is twice the first, so the second sample
				// has double depth.
				mes.add(new Measurement("r" + d, v(d, 2 * d), v(d, 2 * d)));
			}
			mes.get(0).getMerged();
			Measurement.normalize(mes, nt);
			for (Measurement m : mes) {
				for (double x : m.getMerged()) {
					// After normalising, every merged value must equal the first sample's value,
					// which means the doubled depth is gone.
					assertEquals(nt + " " + m, m.getData().getFirst().get(0), x, 1e-3);
				}
			}
		}
		Vector<Measurement> total = new Vector<>();
		total.add(new Measurement("a", v(10., 20.), v(10., 20.)));
		total.add(new Measurement("b", v(30., 60.), v(30., 60.)));
		// The column totals are 40, 80, 40, 80; relative to 40 these give factors 1, 0.5, 1, 0.5.
		assertEquals(v(1., .5, 1., .5), Measurement.getTotalFactors(new Vector<>(List.of(total.get(0).getMerged(), total.get(1).getMerged()))));
		Measurement.normalize(total, Measurement.NormalizationType.TOTAL);
		assertEquals(40 / 3., total.get(0).getData().getSecond().get(1), 1e-9);
		assertEquals(0, total.get(0).getMeasurableFoldChange(), 1e-9);
		Measurement.shift(total, 1);
		// Shifting by 1 moves the measurable fold change from 0 to -1.
		assertEquals(-1, total.get(0).getMeasurableFoldChange(), 1e-9);
	}

	@Test
	public void maxQuantCombination() {
		HashMap<Measurement, Vector<Measurement>> p2c = new HashMap<>();
		Measurement p = new Measurement("P", v(0., 0.), v(0., 0.), true);
		p2c.put(p, new Vector<>(List.of(new Measurement("a", v(100., 200.), v(100., 200.)), new Measurement("b", v(10., 20.), v(10., 20.)))));
		// The two peptides are summed per sample: 100 + 10 = 110 and 200 + 20 = 220.
		Vector<Measurement> merged = Measurement.getStandardMQOpt(p2c, 2);
		assertEquals(1, merged.size());
		Vector<Double> vals = merged.get(0).getMerged();
		double[] want = {110, 220, 110, 220};
		for (int i = 0; i < 4; i++) {
			assertEquals(want[i], vals.get(i), 1e-6);
		}
		assertEquals(v(110., 220., 110., 220.), Measurement.getSummed(p2c).get(0).getMerged());
	}

	@Test
	public void tTestBaseline() {
		Vector<Measurement> mes = new Vector<>();
		// g1 rises about fourfold and is marked true; g2 is unchanged and is marked false.
		mes.add(new Measurement("g1", v(10., 11., 12.), v(40., 42., 44.), true));
		mes.add(new Measurement("g2", v(10., 12., 11.), v(11., 10., 12.), false));
		lmu.utils.fdr.PerformanceResult pr = Measurement.doTtest(mes).get(0);
		assertTrue(mes.get(0).t_pval < 0.001 && mes.get(0).t_fdr <= 0.05);
		// The only true gene ranks first, so both precision and AUROC are 1.
		assertEquals(1, pr.PREC, 0);
		assertEquals(1, pr.AUROC, 0);
		assertTrue(mes.get(1).t_fdr > 0.5);
		Vector<Measurement.TInfo> t = Measurement.getTtestResults(mes, 2, true, false);
		// The fold change is log2 of the median of condition 2 (42) over the median of condition 1
		// (11).
		assertEquals(Math.log(42 / 11.) / Math.log(2), t.get(0).fc, 1e-9);
		assertEquals(1, Measurement.getTTestPerformance(mes, 2, true).PREC, 0);
	}

	@Test
	public void pessimisticShuffleKeepsReplicates() {
		Measurement m = new Measurement("m", v(1., 2., 3., 4.), v(10., 20., 30., 40.));
		Measurement s = m.createPessimisticShuffled();
		// The first condition keeps its first three values and takes the other condition's first
		// value; the second condition gets its last three values followed by the first condition's
		// last value.
		assertEquals(v(1., 2., 3., 10.), s.getData().getFirst());
		assertEquals(v(20., 30., 40., 4.), s.getData().getSecond());
		s = new Measurement("m", v(10., 20., 30., 40.), v(1., 2., 3., 4.)).createPessimisticShuffled();
		assertEquals(v(20., 30., 40., 4.), s.getData().getFirst());
		assertEquals(v(1., 2., 3., 10.), s.getData().getSecond());
	}
}
