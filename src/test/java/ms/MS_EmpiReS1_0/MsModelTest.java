/*
 * Tests the model side of the peptide-pair analysis. It runs an in-silico null simulation and
 * checks its p-value calibration, and finds the main peptide cluster of a protein. It reads result
 * rows back into TPairSubsetInfo, reduces pairs to one per gene with the FDR recomputed, corrects
 * p-values per method, and builds transcript-to-peptide maps. tpi and pep build small hand-made
 * inputs, so that every expected FDR can be traced by hand with the Benjamini-Hochberg formula
 * p*n/rank.
 */
package ms.MS_EmpiReS1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import empiRe.EmpiRe;
import empiRe.EmpiReTest;
import empiRe.Measurement;

import genome.GenomicPeptide;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsModelTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void nullSimulationIsCalibrated() {
		SimulatePeptidesInSilico sim = new SimulatePeptidesInSilico(3, 3, 200, 3, 3);
		assertEquals(List.of("pep3vs3_rep3vs3"), List.copyOf(sim.condpair2empire.keySet()));
		assertEquals(200, sim.tpivec.size());
		// Each of the 200 simulated pairs belongs to its own gene.
		assertEquals(200, new HashSet<>(lmu.utils.ObjectGetter.map(sim.tpivec, t -> t.gene)).size());
		long below05 = sim.tpivec.stream().filter(t -> t.method2pval.get("native") < 0.05).count();
		long belowHalf = sim.tpivec.stream().filter(t -> t.method2pval.get("native") < 0.5).count();
		long fdr05 = sim.tpivec.stream().filter(t -> t.method2FDR.get("native") < 0.05).count();
		// With uniform p-values about 10 of 200 would fall below 0.05 and 100 below 0.5; the
		// bounds leave room for random variation.
		assertTrue("" + below05, below05 <= 30);
		assertTrue("" + belowHalf, belowHalf >= 60 && belowHalf <= 130);
		assertTrue("" + fdr05, fdr05 <= 5);
		// a pair whose peptides fall apart on either side gets p-value 1, and the mapping to one
		// pair per gene leaves out the same pairs
		long consistent = sim.tpivec.stream().filter(t -> t.method2pval.get("native") < 1).count();
		assertTrue("" + consistent, consistent > 100 && consistent < 200);
		assertEquals(consistent, TPIGeneMapping.filter_tpivec_to_singlegene(sim.tpivec, true).size());
	}

	@Test
	public void mainClusterLeavesOutTheDivergentPeptide() {
		// P0: peptide 4 shifts by 4, the others not
		EmpiRe e = new EmpiRe(EmpiReTest.proteins(30, 5, 3, (i, k) -> i == 0 && k == 4 ? 4.0 : 0.0), 2, false);
		Vector<Measurement> peps = e.data.entrySet().stream().filter(x -> x.getKey().getId().equals("P0")).findFirst().get().getValue();
		// The shifted peptide P0_4 is split off, and the other four form the main cluster.
		Vector<Measurement> main = ClusterPepsInProt.find_main_cluster(peps, e, 0.05);
		assertEquals(4, main.size());
		assertTrue(main.stream().noneMatch(m -> m.getId().equals("P0_4")));
		// The main cluster is compared with all peptides, including the one shifted by 4, giving
		// about -4; comparing a set with itself gives exactly 0.
		assertEquals(-4, ClusterPepsInProt.assess_median_fcdiff(main, peps, e), 0.6);
		assertEquals(0, ClusterPepsInProt.assess_median_fcdiff(peps, peps, e), 0);
	}

	/**
	 * The column order the results reader expects; both rows below give one value per column.
	 */
	static final String HEADER = "gene\tcondpair\t#distinct peps1\t#distinct peps2\tFDR\tp-value\tsplicpeps\tmean_fcfc\tset1\tset2\tset3\tt1\tt2\tt3\tpeps1\tpeps2\tpeps3\tdiff_log2fcfc\textra";

	@Test
	public void resultsRowsReadBackFieldByField() throws Exception {
		HashMap<String,EmpiRe> c2e = new HashMap<>();
		c2e.put("AVSB", new EmpiRe(EmpiReTest.proteins(1, 5, 3, (i, k) -> 0.0), 1, false));
		File f = tmp.newFile("res.tsv");
		// In these rows "null" becomes a null field, "[]" an empty list, and UNKNOWN, an id absent
		// from the EmpiRe data, drops out of the peptide list.
		Files.write(f.toPath(), List.of(HEADER,
				"G1\tAVSB\t2\t2\t0.01\t0.001\t[(P0_0,P0_1)]\t2.1\texcl1\texcl2\tnull\tP1\tP2\tnull\t[P0_0, P0_2]\t[P0_1, P0_3]\t[]\t1.07\tx",
				"G2\tAVSB\t1\t3\t0.5\t0.2\tnull\t1.0\tunion\texcl1\texcl2\tP1,P2\tP1\tP2\t[P0_0, UNKNOWN]\t[P0_1]\t[P0_4]\t-0.5\tx"));
		Vector<TPairSubsetInfo> v = new TPIVecFromResultsInitializer(f, c2e).tpivec;
		assertEquals(2, v.size());
		TPairSubsetInfo t = v.get(0);
		assertEquals("G1", t.gene);
		assertEquals("AVSB", t.condpair);
		assertEquals(UPair.createU(2, 2), t.distinct_pepnums);
		assertEquals(0.01, t.method2FDR.get("native"), 0);
		assertEquals(0.001, t.method2pval.get("native"), 0);
		assertEquals(2.1, t.mean_fcfc, 0);
		assertEquals(1.07, t.diff_log2fcfc, 0);
		assertEquals("[(P0_0,P0_1)]", t.splicpeps.toString());
		assertEquals("excl1 excl2 P1 P2", t.sub1 + " " + t.sub2 + " " + t.t1 + " " + t.t2);
		assertNull(t.sub3);
		assertNull(t.t3);
		// The peps1 and peps2 columns become the two sides of pepmeas_t1t2, and peps3 becomes
		// remaining_eqclass_peps.
		assertEquals(List.of("P0_0", "P0_2"), lmu.utils.ObjectGetter.map(t.pepmeas_t1t2.getFirst(), Measurement::getId));
		assertEquals(List.of("P0_1", "P0_3"), lmu.utils.ObjectGetter.map(t.pepmeas_t1t2.getSecond(), Measurement::getId));
		assertTrue(t.remaining_eqclass_peps.isEmpty());
		t = v.get(1);
		assertNull(t.splicpeps);
		assertEquals("excl2 P2", t.sub3 + " " + t.t3);
		assertEquals(List.of("P0_0"), lmu.utils.ObjectGetter.map(t.pepmeas_t1t2.getFirst(), Measurement::getId));
		assertEquals(List.of("P0_4"), lmu.utils.ObjectGetter.map(t.remaining_eqclass_peps, Measurement::getId));
	}

	/**
	 * Builds a pair whose two sides hold the same npeps peptides, named gene + t1 + index, with
	 * only a native p-value.
	 */
	static TPairSubsetInfo tpi(String gene, String t1, String t2, double p, int npeps) {
		TPairSubsetInfo t = new TPairSubsetInfo();
		t.gene = gene;
		t.condpair = "AVSB";
		t.t1 = t1;
		t.t2 = t2;
		t.sub1 = "excl1";
		t.sub2 = "excl2";
		t.mean_fcfc = 2.0;
		t.method2pval.put("native", p);
		Vector<Measurement> side = new Vector<>();
		for(int i = 0; i < npeps; i++) side.add(new Measurement(gene + t1 + i, null, null));
		// The second side is a separate Vector with the same elements, so changing one side leaves
		// the other alone.
		t.pepmeas_t1t2 = UPair.createU(side, new Vector<>(side));
		return t;
	}

	@Test
	public void onePerGeneWithFdrRecomputed() {
		TPairSubsetInfo g1a = tpi("G1", "P1", "P2", 0.01, 2), g1b = tpi("G1", "P1", "P1,P2", 0.2, 2), g2 = tpi("G2", "P3", "P4", 0.04, 2), g3 = tpi("G3", "P5", "P6", 0.001, 1);
		g1b.splicpeps = new Vector<>(List.of(UPair.createU("a", "b")));
		// a simulated pair whose side 1 falls apart in clusters is filtered only with consfilt
		g2.frac_maxclust1 = 0.5; g2.median_fcfc_maxclust1 = 3.0; g2.frac_maxclust2 = 1.0; g2.median_fcfc_maxclust2 = 1.0;
		// The third flag is the consfilt switch; with it off, g2 stays despite its split side 1.
		Vector<TPairSubsetInfo> res = TPIGeneMapping.filter_tpivec_to_singlegene(new Vector<>(List.of(g1a, g1b, g2, g3)), false, false);
		// G3 has one peptide per side and is left out
		assertEquals(List.of("G1", "G2"), lmu.utils.ObjectGetter.toSortedVector(lmu.utils.ObjectGetter.map(res, t -> t.gene), true));
		assertTrue(res.contains(g1a));
		// Benjamini-Hochberg over the two kept genes: G1 gets 0.01*2/1 = 0.02 and G2 gets 0.04*2/2
		// = 0.04.
		assertEquals(0.02, g1a.method2FDR.get("native"), 1e-12);
		assertEquals(0.04, g2.method2FDR.get("native"), 1e-12);
		// the other pair of G1 gives the remaining equivalence class: its union side
		assertEquals("union P1,P2", g1a.sub3 + " " + g1a.t3);
		assertEquals(g1b.pepmeas_t1t2.getSecond(), g1a.remaining_eqclass_peps);
		TPairSubsetInfo g4 = tpi("G4", "P7", "P8", 0.3, 2);
		g4.frac_maxclust1 = 1.0; g4.median_fcfc_maxclust1 = 3.0; g4.frac_maxclust2 = 0.5; g4.median_fcfc_maxclust2 = 1.0;
		// With consfilt on, g2 (side 1 split, fraction 0.5) is dropped, while g4, whose split is
		// on side 2, is kept.
		assertEquals(List.of(g4), TPIGeneMapping.filter_tpivec_to_singlegene(new Vector<>(List.of(g2, g4)), false, true));
		// With the first flag set, the G1 pair that has splicpeps is kept over the one with the
		// lower p-value; as the only gene left, its FDR equals its p-value of 0.2.
		res = TPIGeneMapping.filter_tpivec_to_singlegene(new Vector<>(List.of(tpi("G1", "P1", "P2", 0.01, 2), g1b)), true, false);
		assertEquals(List.of(g1b), res);
		assertEquals(0.2, g1b.method2FDR.get("native"), 1e-12);
	}

	static GenomicPeptide pep(String seq, int start) {
		RegionVector rv = new RegionVector();
		// Each residue spans 3 positions.
		rv.addRegion(new Region1D(start, start + 3 * seq.length()));
		return new GenomicPeptide("G1", "1", true, 1, 1000, seq, rv, "P1");
	}

	@Test
	public void benjaminiHochbergPerMethodAndTranscriptMaps() {
		TPairSubsetInfo a = tpi("G1", "P1", "P2", 0.01, 2), b = tpi("G2", "P1", "P2", 0.03, 2);
		a.method2pval.put("other", 0.5);
		b.method2pval.put("other", 0.5);
		TMapHelpFuns.mt_correction(new Vector<>(List.of(a, b)));
		// Native: 0.01*2/1 = 0.02 and 0.03*2/2 = 0.03; other: both 0.5, so 0.5*2/2 = 0.5.
		assertEquals(0.02, a.method2FDR.get("native"), 1e-12);
		assertEquals(0.03, b.method2FDR.get("native"), 1e-12);
		assertEquals(0.5, a.method2FDR.get("other"), 1e-12);

		GenomicPeptide p1 = pep("AAK", 10), p2 = pep("CCK", 100), p3 = pep("DDK", 200), p4 = pep("EEK", 300), p5 = pep("FFK", 400);
		HashMap<String,Vector<GenomicPeptide>> in = new HashMap<>();
		in.put("T1,T2", new Vector<>(List.of(p1, p2)));
		in.put("T3", new Vector<>(List.of(p3, p4, p5)));
		in.put("T4", new Vector<>(List.of(p1)));
		// The comma-joined key T1,T2 is split into separate transcripts.
		HashMap<String,Vector<GenomicPeptide>> t2p = TMapHelpFuns.get_transcript2peps(in);
		// T2 has the same peptides as T1, T4 too few
		assertEquals(List.of("T1", "T3"), lmu.utils.ObjectGetter.toSortedVector(t2p.keySet(), true));
		assertEquals(new HashSet<>(List.of(p1, p2)), new HashSet<>(t2p.get("T1")));
		// T1 and T3 are the transcripts kept in the map.
		assertEquals(UPair.createU("T1", "T3"), TMapHelpFuns.chose_maxmap_tpair(t2p));
	}
}
