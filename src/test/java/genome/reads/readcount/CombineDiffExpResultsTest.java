/*
 * Builds result directories of the layout A_VS_B/<mapper>/OWN_GENE_READ, runs
 * CombineDiffExpResults through main and main_old, and checks the files it writes. Each directory
 * holds a limma.out table and a normed.tsv of replicate values. The settings table (cond1, cond2,
 * mapper, counttype, dstype, diffmethods) decides which mappers and methods a condition pair
 * takes. The write and read helpers come from DiffDiffCheckTest.
 */
package genome.reads.readcount;

import static genome.reads.readcount.DiffDiffCheckTest.read;
import static genome.reads.readcount.DiffDiffCheckTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.UPair;

public class CombineDiffExpResultsTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Creates the A vs B directory for one mapper, with a limma.out of the given rows (gene,
	 * adjusted p-value, log2 fold change) and a fixed normed.tsv for g1 and g2. It returns the
	 * directory so a test can add more files to it.
	 */
	File resultDir(File base, String mapper, String... rows) throws Exception
	{
		File d=new File(base, "A_VS_B/"+mapper+"/OWN_GENE_READ");
		d.mkdirs();
		// The header and rows are joined and split again so that write gets a single array of
		// lines.
		write(d, "limma.out", ("GENE.ID\tADJ.PVAL\tlog2FC\n"+String.join("\n", rows)).split("\n"));
		write(d, "normed.tsv", "id\tis_true\tc1.rep1\tc1.rep2\tc2.rep1\tc2.rep2", "g1\tfalse\t10\t12\t50\t55", "g2\tfalse\t30\t28\t31\t29");
		return d;
	}

	/** two settings of one pair; a gene counts only if every setting has it, with the worst FDR
	 * and the fold change closest to 0, or 0 when the signs differ */
	@Test
	public void consistencyOfTwoSettings() throws Exception
	{
		File base=tmp.newFolder("base");
		// g4 is only in the STAR result, so it has no row in the consistency table. g3 has
		// opposite signs in the two mappers (1.0 against -0.5), so its fold change becomes 0.0.
		File star=resultDir(base, "STAR", "g1\t0.001\t2.0", "g2\t0.02\t-0.8", "g3\t0.001\t1.0", "g4\t0.001\t3.0");
		File hisat=resultDir(base, "hisat", "g1\t0.01\t1.5", "g2\t0.003\t-1.2", "g3\t0.001\t-0.5");
		write(star, "a2a.tsv", "id\tzdiffpval\tFC", "g1\t0.001\t2.0");
		File list=write(tmp.getRoot(), "l.txt", star.getPath(), hisat.getPath());
		// The second settings row is the reversed pair B vs A with STAR and limma alone;
		// readCombinedResults at the end of the test reads it.
		File set=write(tmp.getRoot(), "s.tsv", "cond1\tcond2\tmapper\tcounttype\tdstype\tdiffmethods", "A\tB\tSTAR,hisat\tGENE\tREAD\tlimma,edgeR",
			"B\tA\tSTAR\tGENE\tREAD\tlimma");
		File cons=new File(tmp.getRoot(), "cons.tsv");
		CombineDiffExpResults.main(new String[] {"-filelist", list.getPath(), "-basedir", base.getPath(), "-od", base.getPath(),
			"-cp2settings", set.getPath(), "-checkcons", "-consout", cons.getPath(), "-writeoverview"});
		List<String> c=Files.readAllLines(cons.toPath());
		assertEquals("id\tsymbol\tdesc\tA_vs_B.worst_fdr\tA_vs_B.log2fc", c.get(0));
		assertEquals(4, c.size());
		// g1 has FDRs 0.001 and 0.01, so the worse one, 0.01, is kept; of its fold changes 2.0 and
		// 1.5, the one nearer 0 is kept. For g2, 0.02 is worse than 0.003, and -0.8 is nearer 0
		// than -1.2.
		assertTrue(c.contains("g1\tg1\t\t0.01\t1.5"));
		assertTrue(c.contains("g2\tg2\t\t0.02\t-0.8"));
		assertTrue(c.contains("g3\tg3\t\t0.001\t0.0"));
		// The template line puts the counter OWN between mapper and count type and lists limma
		// alone, although the settings name limma and edgeR.
		assertEquals("A\tB\tSTAR,hisat\tOWN\tGENE\tREAD\tlimma", Files.readAllLines(new File(base, "condpair.template").toPath()).get(1));
		String nsig=read(new File(base, "A_B_numsigs.tsv"));
		assertTrue(nsig.contains("STAR\tlimma\tOWN\tGENE\tREAD\t4")&&nsig.contains("hisat\tlimma\tOWN\tGENE\tREAD\t2"));
		assertTrue(read(new File(base, "usability.html")).contains("A_B_hm_0.png"));
		assertEquals(c.size(), Files.readAllLines(new File(base, "combined_full.tsv").toPath()).size());
		assertTrue(read(new File(base, "A_B_cons.html")).contains("<a href='A_VS_B/hisat/OWN_GENE_READ/index.html'>"));
		assertTrue(read(new File(base, "index.html")).contains("A_B_cons.html"));
		// For the reversed pair B vs A, g1 from the STAR limma result keeps p-value 0.001 and has
		// its fold change negated, so 2.0 becomes -2.0.
		assertEquals("{limma=(0.001,-2.0)}", ""+CombineDiffExpResults.readCombinedResults(list, base, null, set, false)
			.getCondPairData(UPair.createU("B", "A")).get(0).data.getMultiDiffGenes().get("g1").m2pval2fc);
	}

	/** the older start: condition pairs and mappers from files; with settings it writes the overview and its combined table */
	@Test
	public void mainOldWritesTheCombinedTable() throws Exception
	{
		File base=tmp.newFolder("base"), od=tmp.newFolder("od");
		File list=write(tmp.getRoot(), "l.txt", resultDir(base, "STAR", "g1\t0.001\t2.0").getPath(), resultDir(base, "hisat", "g1\t0.01\t1.5").getPath());
		CombineDiffExpResults.main_old(new String[] {"-filelist", list.getPath(), "-basedir", base.getPath(), "-od", od.getPath(),
			"-condpairs", write(tmp.getRoot(), "cp.tsv", "A\tB").getPath(), "-mappers", write(tmp.getRoot(), "m.txt", "STAR", "hisat").getPath(),
			"-ds_overview", write(tmp.getRoot(), "ds.tsv", "dsdir\tcondpairs\tcondmap").getPath(),
			"-cp2settings", write(tmp.getRoot(), "s.tsv", "cond1\tcond2\tmapper\tcounttype\tdstype\tdiffmethods", "A\tB\tSTAR,hisat\tGENE\tREAD\tlimma").getPath()});
		// With settings, main_old writes combined_full.tsv into od. g1 gets the worse FDR 0.01 and
		// the fold change 1.5, the one nearer 0.
		assertTrue(Files.readAllLines(new File(od, "combined_full.tsv").toPath()).contains("g1\tg1\t\t0.01\t1.5"));
	}

	/** two pairs without gene infos: g1 is significant in A vs B alone and missing from C vs D, g2 in both;
	 * the mapper report of the second pair holds none of the first pair's correlations */
	@Test
	public void mainOldDoubleDifferentialAndTwoPairs() throws Exception
	{
		File base=tmp.newFolder("base"), od=tmp.newFolder("od");
		// C vs D gets only a STAR directory, written by hand because resultDir always builds pair
		// A vs B.
		File cd=new File(base, "C_VS_D/STAR/OWN_GENE_READ");
		cd.mkdirs();
		write(cd, "limma.out", "GENE.ID\tADJ.PVAL\tlog2FC", "g2\t0.001\t-1.0");
		write(cd, "normed.tsv", "id\tis_true\tc1.rep1\tc1.rep2\tc2.rep1\tc2.rep2", "g2\tfalse\t30\t28\t15\t14");
		File list=write(tmp.getRoot(), "l.txt", resultDir(base, "STAR", "g1\t0.001\t2.0", "g2\t0.001\t1.0").getPath(),
			resultDir(base, "hisat", "g1\t0.01\t1.5", "g2\t0.001\t1.0").getPath(), cd.getPath());
		// -cp2settings and its empty value come last so that copyOf can drop both for the first
		// run.
		String[] args={"-filelist", list.getPath(), "-basedir", base.getPath(), "-od", od.getPath(),
			"-condpairs", write(tmp.getRoot(), "cp.tsv", "A\tB", "C\tD").getPath(), "-mappers", write(tmp.getRoot(), "m.txt", "STAR").getPath(),
			"-ds_overview", write(tmp.getRoot(), "ds.tsv", "dsdir\tcondpairs\tcondmap").getPath(),
			"-dcondpairs", write(tmp.getRoot(), "dcp.tsv", "A\tB\tC\tD").getPath(), "-cp2settings", ""};
		CombineDiffExpResults.main_old(Arrays.copyOf(args, args.length-2));
		// Without settings the mapper report holds the correlations heading exactly once.
		assertEquals(1, read(new File(od, "usability.html")).split("correlations:").length-1);
		// The second run fills the settings path into the last slot and keeps all other arguments.
		args[args.length-1]=write(tmp.getRoot(), "s.tsv", "cond1\tcond2\tmapper\tcounttype\tdstype\tdiffmethods", "A\tB\tSTAR\tGENE\tREAD\tlimma").getPath();
		CombineDiffExpResults.main_old(args);
		List<String> alone=Files.readAllLines(new File(od, "A_VS_B_DVS_C_VS_D_alone_dgenes.tsv").toPath());
		// This is g1's row in the double-differential table of A vs B against C vs D; the C vs D
		// result has no g1 row.
		assertTrue(alone.toString(), alone.contains("g1\tg1\t\t0.001\t2.0\t1.0\t0.0\t2.0"));
	}
}
