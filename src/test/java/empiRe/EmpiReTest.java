/*
 * Tests the EmpiRe differential test on simulated proteomics data made by proteins, where a lambda
 * picks which protein and peptide shift in condition 2. Each test builds an EmpiRe object from
 * that data. It then checks the FDRs, p-values, fold changes or z-scores that EmpiRe reports for
 * the shifts that were planted. The first test also writes the result table and the normalised
 * intensities to temporary files and checks their headers and row counts.
 */
package empiRe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.UPair;

public class EmpiReTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** proteins P0.. with peptides Pi_k; log2 values around a per-peptide level with SD 0.3; shift(i,k) in condition 2 */
	public static HashMap<Measurement, Vector<Measurement>> proteins(int nprot, int npep, int nrep, java.util.function.BiFunction<Integer, Integer, Double> shift) {
		// The fixed seed 7 makes every run draw the same data, so the fixed thresholds in the
		// tests below hold each time.
		Random r = new Random(7);
		HashMap<Measurement, Vector<Measurement>> ret = new HashMap<>();
		for (int i = 0; i < nprot; i++) {
			Vector<Measurement> peps = new Vector<>();
			for (int k = 0; k < npep; k++) {
				// Each peptide gets its own log2 level, with mean 12 and SD 2, shared by all its
				// replicates in both conditions.
				double level = 12 + 2 * r.nextGaussian();
				Vector<Double> c1 = new Vector<>();
				Vector<Double> c2 = new Vector<>();
				for (int j = 0; j < nrep; j++) {
					c1.add(Math.pow(2, level + 0.3 * r.nextGaussian()));
					// The shift is added in log2 space, so a shift of 2.0 makes condition 2 about
					// four times condition 1.
					c2.add(Math.pow(2, level + shift.apply(i, k) + 0.3 * r.nextGaussian()));
				}
				peps.add(new Measurement("P" + i + "_" + k, c1, c2));
			}
			// The parent protein carries no data of its own; its peptides are stored as its value
			// in the map.
			ret.put(new Measurement("P" + i, null, null), peps);
		}
		return ret;
	}

	@Test
	public void changedProteinFound() throws Exception {
		// Of the 40 proteins only P0 shifts, by 2 in log2 on all 5 peptides, so every other
		// protein must come out not significant.
		EmpiRe re = new EmpiRe(proteins(40, 5, 3, (i, k) -> i == 0 ? 2.0 : 0.0), 2, false);
		Vector<EntryDiffInfo> res = re.getEntryDiffInfos();
		assertEquals(40, res.size());
		for (EntryDiffInfo e : res) {
			if (e.mes.getId().equals("P0")) {
				assertTrue(e.fdr < 1e-6);
				assertEquals(2.0, e.FC, 0.3);
				assertEquals(5, e.sub.size());
			} else {
				assertTrue(e.mes.getId() + " " + e.fdr, e.fdr > 0.05);
			}
		}
		File table = tmp.newFile("res.tsv");
		PlotsAndTables.toTable(res).writeCSV(table);
		assertEquals("id\tFDR\tFC\tnum_peps_used", Files.readAllLines(table.toPath()).get(0));
		// One header line plus one line per protein: 1 + 40 = 41.
		assertEquals(41, Files.readAllLines(table.toPath()).size());
		File out = tmp.newFile("normed.tsv");
		PlotsAndTables.printNormedIntensities(re, UPair.createU("A", "B"), out);
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("protein\tpeptide\tA_rep0\tA_rep1\tA_rep2\tB_rep0\tB_rep1\tB_rep2", lines.get(0));
		// One header line plus one row per peptide: 1 + 40 * 5 = 201.
		assertEquals(201, lines.size());
		assertEquals(UPair.createU("A", "B"), PlotsAndTables.get_pairs_from_name(PlotsAndTables.get_pairname("A", "B")));
	}

	@Test
	public void nullPvaluesAboutUniform() {
		EmpiRe re = new EmpiRe(proteins(400, 3, 2, (i, k) -> 0.0), 2, false);
		Vector<EntryDiffInfo> res = re.getEntryDiffInfos();
		// With no shift the p-values should be roughly uniform: of 400 proteins about 20 fall
		// below 0.05 and about 200 below 0.5, and the bounds leave room for sampling spread.
		long below05 = res.stream().filter(e -> e.pval < 0.05).count();
		long belowHalf = res.stream().filter(e -> e.pval < 0.5).count();
		assertTrue("" + below05, below05 >= 8 && below05 <= 35);
		assertTrue("" + belowHalf, belowHalf >= 170 && belowHalf <= 230);
	}

	@Test
	public void doubleDifferential() {
		// in P0 peptides 0-2 shift by 2, peptides 3-5 not; in P1 all shift by 1
		EmpiRe re = new EmpiRe(proteins(30, 6, 3, (i, k) -> i == 0 ? (k < 3 ? 2.0 : 0.0) : i == 1 ? 1.0 : 0.0), 2, false);
		// In P0 peptides 0-2 shift by 2 and peptides 3-5 do not, so the two groups differ by about
		// 2 in log2.
		DoubleDiffResult dd = re.getDoubleDiffResult(ids(0, 0, 3), ids(0, 3, 6));
		assertTrue(dd.pval < 1e-6);
		assertEquals(2.0, dd.medianFCFC, 0.4);
		// In P1 all six peptides shift by 1, so the two groups show no difference between them and
		// the p-value stays large.
		dd = re.getDoubleDiffResult(ids(1, 0, 3), ids(1, 3, 6));
		assertTrue(dd.pval > 0.01);
		// An empty second group gives a p-value of exactly 1.
		assertEquals(1, re.getDoubleDiffResult(ids(1, 0, 3), new Vector<>()).pval, 0);
	}

	static Vector<String> ids(int prot, int from, int to) {
		Vector<String> ret = new Vector<>();
		for (int k = from; k < to; k++) {
			ret.add("P" + prot + "_" + k);
		}
		return ret;
	}

	/** a peptide whose median fc lies beyond the boundary is scored against the boundary fc */
	@Test
	public void zscoreBoundedAtBoundary() {
		EmpiRe re = new EmpiRe(proteins(30, 4, 3, (i, k) -> i == 0 ? 2.0 : 0.0), 1, false);
		Measurement m = re.idToMeasurement.get("P0_0");
		// The median of the wide list is 5 and the median of the bounded list is 0.5.
		SubEntryDiffInfo wide = new SubEntryDiffInfo(re, m, new FCWidthInfo(new Vector<>(List.of(-5., -5., 5., 5., 5.))));
		SubEntryDiffInfo bounded = new SubEntryDiffInfo(re, m, new FCWidthInfo(new Vector<>(List.of(-.5, -.5, .5, .5, .5))));
		assertEquals(wide.prediff, wide.N0_zscore, 0);
		assertTrue(wide.N0_zscore > 5);
		assertEquals(wide.prediff, bounded.prediff, 0);
		MeasurementBackGroundDistribution bg = re.measurementToBackGroundDistribution.get(m);
		// The expected score is the z-score between the background scores at fold changes 0 and
		// 0.5, with 3 replicates in each condition.
		double atBoundary = TestNormal.getN0DiffZscore(bg.getScoreAndSD(m, 0).getFirst(), bg.getScoreAndSD(m, .5).getFirst(), 3, 3);
		assertEquals(atBoundary, bounded.N0_zscore, 1e-9);
		assertTrue(bounded.N0_zscore > 0 && bounded.N0_zscore < wide.N0_zscore);
	}
}
