/*
 * Tests the output side against the example files under example/ms_empires/. It runs the whole
 * command line and checks its result and RNA tables, attaches RNA counts and RNA tests to pairs,
 * writes plots and a fold-change table per pair, and builds an HTML summary. It also checks the
 * view helpers and isoform filtering. example() reads AVSB.tsv and results.tsv, reduces to one
 * pair per gene and returns the pair of one gene, so each caller gets fresh objects it may change.
 */
package ms.MS_EmpiReS1_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsViewsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A relative path, so the tests must run with the project root as the working directory.
	 */
	static final String EX = "example/ms_empires/";

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void startWritesResultsAndRnaTables() throws Exception {
		File out = tmp.newFolder("out"), avsc = new File(tmp.getRoot(), "AVSC.tsv"), res = new File(tmp.getRoot(), "results.tsv");
		// a second condition pair of ENSG01, with a weaker p-value: the RNA test and its counts stay with AVSB
		Files.copy(new File(EX + "AVSB.tsv").toPath(), avsc.toPath());
		Files.copy(new File(EX + "AVSB.tsv.parentmap").toPath(), new File(avsc + ".parentmap").toPath());
		List<String> r = lines(new File(EX + "results.tsv"));
		// Copies the first result row with the condition pair, FDR and p-value swapped, which
		// gives ENSG01 a second, weaker pair.
		r.add(r.get(1).replace("AVSB\t2\t2\t1.16e-46\t3.88e-47", "AVSC\t2\t2\t1e-5\t1e-6"));
		Files.write(res.toPath(), r);
		// -peptides takes a comma-separated list of files, and each file is paired with the
		// .parentmap file beside it.
		MS_EmpiReS.main(new String[] {"-peptides", EX + "AVSB.tsv," + avsc, "-results", res.getPath(), "-gtf", EX + "genes.gtf", "-geneinfos", EX + "gene_infos.tsv",
				"-rnaseq", EX + "rna_diffsplic.tsv", "-rnacounts", EX + "rna_counts.txt", "-samples", "s1.A,s2.A,s1.B,s2.B", "-o", out.getPath(), "-name", "ex"});
		List<String> das = lines(new File(out, "DAS_results_ex.tsv"));
		assertEquals(4, das.size());
		// Each row of the result table has 25 tab-separated columns.
		assertEquals(25, das.get(0).split("\t").length);
		// ENSG01 keeps its best pair, with the other pair's union side as third set; the FDR is
		// recomputed over the two genes
		assertTrue(das.get(1), das.get(1).matches("ENSG01\tGENEA\tAVSB\t2\t2\t2\t2\t7.76E-47\t5.219\t.*\texcl1\texcl2\tunion\tENSP011\tENSP012\tENSP011,ENSP012\t"
				+ "\\[CCCCK, DDDDK\\]\t\\[GGGGK, HHHHK\\]\t\\[AAAAK, MMMMK\\]"));
		List<String> rna = lines(new File(out, "rna_infos.tsv"));
		assertEquals(3, rna.size());
		// The FDR 7.76E-47 is 3.88e-47*2/1, the Benjamini-Hochberg value over the two genes, the
		// same as in the result table.
		assertTrue(rna.get(1), rna.get(1).matches("ENSG01\tfalse\t0\t0.001\t7.76E-47\tfalse\tnull\tENSP011\tENSP011\tENSP012\tENSP012\t1.9\t.*\t0.1\t.*\t1.8\t2.384"));
	}

	static TPairSubsetInfo example(String gene) {
		HashMap<String,EmpiRe> c2e = new HashMap<>();
		c2e.put("AVSB", MS_EmpiReS.read_empire(new File(EX + "AVSB.tsv")));
		Vector<TPairSubsetInfo> v = TPIGeneMapping.filter_tpivec_to_singlegene(new TPIVecFromResultsInitializer(new File(EX + "results.tsv"), c2e).tpivec, true, false);
		return v.stream().filter(t -> t.gene.equals(gene)).findFirst().get();
	}

	@Test
	public void rnaCountsFillBothSides() {
		TPairSubsetInfo t = example("ENSG02");
		HashMap<String,TPairSubsetInfo> g2t = new HashMap<>();
		g2t.put("ENSG02", t);
		AddRNAInfos.add_intensities(new File(EX + "rna_counts.txt"), g2t, new Vector<>(List.of("s1.A", "s2.A", "s1.B", "s2.B")), new GFFBasedIsoformRegionGetter(new File(EX + "genes.gtf"), null, null));
		assertEquals(List.of(40.0, 42.0), t.rti.t1_cond2intens.get("A"));
		assertEquals(List.of(58.0, 63.0), t.rti.t2_cond2intens.get("B"));
		assertEquals(4, t.rti.get_fcs(false).size());
		// The first fold change is log2(58/60), computed as a ratio of natural logarithms.
		assertEquals(Math.log(58 / 60.0) / Math.log(2), t.rti.get_fcs(false).get(0), 1e-9);
		// an RNA test written the other way round is flipped and attached
		TPairSubsetInfo e = example("ENSG01");
		assertTrue(AddRNAInfos.add_rni_to_tpi(e, new HashSet<>(List.of("ENSP012")), new HashSet<>(List.of("ENSP011")), "ENSG01", 0.001, -1.8, 0.1, 1.9, 0));
		// The RNA test was passed with its sides swapped, so the sign of -1.8 flips and the two
		// fold changes 0.1 and 1.9 trade places.
		assertEquals(List.of(0.001, 1.8, 1.9, 0.1), List.of(e.rti.fdr, e.rti.diff_log2fcfc, e.rti.fc_t1, e.rti.fc_t2));
	}

	@Test
	public void pairPlotsAndFoldChangeTable() throws Exception {
		TPairSubsetInfo t = example("ENSG01");
		File dir = tmp.newFolder("ex");
		// Each file name starts with the gene id.
		VisualizeDiffsplic.get_tpairplots(t, dir, new GenomicPeptidOme(new File(EX + "peptides.tsv")), false);
		for(String f : new String[] {"isoboxes.png", "isoboxes.ps", "isoboxes.script", "strip_plot.png", "allpeps.png"})
			assertTrue(f, new File(dir, "ENSG01_" + f).length() > 0);
		// one peptide a side: 9 fold changes each, 18 of the third set; every value gets a row
		t.pepmeas_t1t2 = UPair.createU(new Vector<>(t.pepmeas_t1t2.getFirst().subList(0, 1)), new Vector<>(t.pepmeas_t1t2.getSecond().subList(0, 1)));
		VisualizeDiffsplic.printfcInfosTable(t, dir);
		List<String> l = lines(new File(dir, "ENSG01_AVSB.tsv"));
		assertEquals(19, l.size());
		// The last row holds a third-set value only, so its first two columns are empty.
		assertTrue(l.get(18), l.get(18).matches("\t\t-?[0-9.]+"));
	}

	@Test
	public void helpersOfTheViews() throws Exception {
		// The part before the dot, the bracketed modification and the suffix after the underscore
		// are dropped: G1.PEP(ox)MK_2 becomes PEPMK.
		assertEquals("PEPMK", HelpFuns_MS_EmpiReS.get_sequence(new Measurement("G1.PEP(ox)MK_2", null, null)));
		Measurement m = new Measurement("CCCCK", new Vector<>(List.of(10.0, 0.0, 20.0)), new Vector<>(List.of(40.0, 5.0, 10.0)));
		TPairSubsetInfo t = new TPairSubsetInfo();
		t.pepmeas_t1t2 = UPair.createU(new Vector<>(List.of(m)), new Vector<>());
		// Per replicate, log2(40/10) = 2 and log2(10/20) = -1; the replicate with a zero intensity
		// gives no value.
		assertEquals(List.of(2.0, -1.0), HelpFuns_MS_EmpiReS.get_samerep_infos(t, true).get(m).samerep_pepfcs);
		assertEquals(UPair.createU(301, 315), HelpFuns_MS_EmpiReS.get_pep2genelocs(t.pepmeas_t1t2.getFirst(), new GenomicPeptidOme(new File(EX + "peptides.tsv"))).get(m));
		// Without a peptide table the location is (0, 0).
		assertEquals(UPair.createU(0, 0), HelpFuns_MS_EmpiReS.get_pep2genelocs(t.pepmeas_t1t2.getFirst(), null).get(m));

		TPairSubsetInfo a = example("ENSG01"), b = example("ENSG02");
		File html = tmp.newFolder("html");
		// The filter keeps FDR below 0.01, so only ENSG01 is listed and the page reports 1 of 2
		// pairs.
		HTMLSummary.write_html_table(new Vector<>(List.of(b, a)), new HashMap<>(), new SearchIDsplicePeps(), html, e -> e.method2FDR.get("native") < 0.01);
		String page = new String(Files.readAllBytes(new File(html, "index.html").toPath()));
		assertTrue(page.contains("1 of 2 pairs") && page.contains("<td>ENSG01</td>") && !page.contains("ENSG02"));
	}

	@Test
	public void transcriptsOfIdenticalExonsLeftOut() {
		MultiIsoformRegion g = new MultiIsoformRegion("G", "1", true, 1, 100);
		for(String[] tr : new String[][] {{"T1", "10"}, {"T2", "10"}, {"T3", "50"}}) {
			RegionVector rv = new RegionVector();
			rv.addRegion(new Region1D(Integer.parseInt(tr[1]), 60));
			g.isoforms.put(tr[0], rv);
		}
		Set<String> iso1 = new HashSet<>(List.of("T1")), iso2 = new HashSet<>(List.of("T2", "T3")), all = new HashSet<>(List.of("T1", "T2", "T3"));
		VisualizeIsoforms.remove_identical_regvec_transcripts(iso1, iso2, all, g);
		// T1 and T2 have the same exon [10,60) but sit in different sets, so both leave the set,
		// and only T3 remains.
		assertEquals(Set.of("T3"), all);
	}
}
