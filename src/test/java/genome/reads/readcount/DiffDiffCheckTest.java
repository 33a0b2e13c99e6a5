/*
 * Writes differential-expression tables into A_VS_B/STAR/OWN_GENE_READ under a temporary folder
 * and runs DiffDiffCheck on one directory or on a directory list. It checks the HTML page, the
 * integrated table, the Venn and volcano outputs, the signature and a rescaled normed.tsv. The
 * static write and read helpers here are also used by the other readcount tests.
 */
package genome.reads.readcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiffDiffCheckTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Joins the lines with newlines, adds a trailing newline, and writes them in the default
	 * charset, replacing any earlier content. It returns the file so that callers can pass its
	 * path on.
	 */
	static File write(File dir, String name, String... lines) throws Exception
	{
		File f=new File(dir, name);
		Files.write(f.toPath(), (String.join("\n", lines)+"\n").getBytes());
		return f;
	}

	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	File resultDir(String methods) throws Exception
	{
		File d=new File(tmp.getRoot(), "A_VS_B/STAR/OWN_GENE_READ");
		d.mkdirs();
		// Every method gets the same three genes: g1 clearly significant, g2 not, and g3 at FDR
		// 0.05 with log2 fold change -1.0, exactly twofold down.
		for (String m:methods.split(","))
			write(d, m+".out", "GENE.ID\tADJ.PVAL\tlog2FC", "g1\t0.001\t2.3", "g2\t0.6\t0.1", "g3\t0.05\t-1.0");
		return d;
	}

	/** the page, the integrated table and per threshold a Venn diagram and volcanoes; FDR 0.05 and
	 * exactly twofold (g3) count up to the twofold threshold, 2.5 fold only g1 */
	@Test
	public void reportOfOneDirectory() throws Exception
	{
		File d=resultDir("limma,edgeR");
		write(d, "normed.tsv", "id\tis_true\tc1.rep1\tc1.rep2\tc2.rep1\tc2.rep2", "g1\tfalse\t12\t10\t50\t55",
			"g2\tfalse\t30\t28\t31\t29", "g3\tfalse\t40\t44\t20\t22");
		// An empty image file is enough for the page to link it.
		write(d, "a2a_condnorm.png", "");
		File gi=write(tmp.getRoot(), "ginfo.tsv", "id\tsymbol\tdescription\tensembl", "g1\tSYM1\tfirst\thttp://x/g1");
		DiffDiffCheck.main(new String[] {"-dir", d.getPath(), "-ginfos", gi.getPath()});
		String html=read(new File(d, "index.html"));
		assertTrue(html.contains("<h1>[A_VS_B, STAR, OWN_GENE_READ]</h1>"));
		assertTrue(html.contains("a2a_condnorm.png"));
		assertTrue(html.contains("<a href='countcons_c0_r0_r1.ps'>"));
		assertFalse(html.contains("null"));
		List<String> tab=Files.readAllLines(new File(d, DiffDiffCheck.INTEGRATED_TABLE).toPath());
		assertTrue(tab.get(0).startsWith("id\tsymbol\tc1.reps\tc2.reps\t"));
		// Replicate values appear in ascending order, so 12 and 10 become 10.0,12.0. The limma and
		// edgeR results then each add their FDR and fold change.
		assertTrue(tab.contains("g1\tSYM1\t10.0,12.0\t50.0,55.0\t0.001\t2.3\t0.001\t2.3"));
		// There are six thresholds, k = 0 to 5. The first five count g1 and g3 as significant; the
		// last counts only g1.
		for (int k=0;k<6;k++) {
			assertTrue(new File(d, "fcvenn"+k+".png").length()>0);
			assertTrue(read(new File(d, "limma_vulcano_"+k+".script")).contains(k<5?"sig (2)":"sig (1)"));
		}
	}

	/** the signature over a listed directory whose settings allow two of its three methods;
	 * normed.tsv is made from counts.tsv with the samples scaled to one size */
	@Test
	public void signatureWithSettings() throws Exception
	{
		File d=resultDir("limma,edgeR,DESeq");
		write(d, "counts.tsv", "id\tis_true\tc1.rep1\tc1.rep2\tc2.rep1\tc2.rep2", "g1\tfalse\t1000\t2000\t1000\t2000",
			"g2\tfalse\t3000\t6000\t3000\t6000", "g3\tfalse\t500\t1000\t500\t1000");
		// DESeq.out is rewritten with g3 strongly down. The settings do not list DESeq, so the
		// one-gene signature below is still g1.
		write(new File(tmp.getRoot(), "A_VS_B/STAR/OWN_GENE_READ"), "DESeq.out", "GENE.ID\tADJ.PVAL\tlog2FC", "g3\t0.001\t-3.0");
		File set=write(tmp.getRoot(), "cp.tsv", "cond1\tcond2\tmapper\tcounttype\tdstype\tdiffmethods", "A\tB\tSTAR\tGENE\tREAD\tlimma,edgeR,a2a");
		File gi=write(tmp.getRoot(), "ginfo.tsv", "id\tsymbol\tdescription", "g2\tSYM2\tsecond");
		File sig=new File(tmp.getRoot(), "sig.txt");
		DiffDiffCheck.main(new String[] {"-dirlist", write(tmp.getRoot(), "l.txt", d.getPath()).getPath(), "-ginfos", gi.getPath(),
			"-cp2settings", set.getPath(), "-nmostdiffgenes", "1", "-writesignature", sig.getPath(), "-od", tmp.getRoot().getPath(),
			"-normcheck", write(tmp.getRoot(), "n.tsv", "id\tA.STAR.s1", "g2\t5").getPath()});
		assertEquals("g1", read(sig).trim());
		// The last list item of selectedgenes.html reports missing normed data.
		assertTrue(read(new File(tmp.getRoot(), "selectedgenes.html")).endsWith("missing normed data</font></li>\n</ol>"));
		List<String> normed=Files.readAllLines(new File(d, "normed.tsv").toPath());
		// In counts.tsv every gene's samples stand in the ratio 1:2:1:2. After scaling to one
		// size, the sample columns of a row must agree within 0.1 percent.
		for (String l:normed.subList(1, normed.size())) {
			String[] sp=l.split("\t");
			double v=Double.parseDouble(sp[2]);
			assertEquals(v, Double.parseDouble(sp[3]), v*1e-3);
			assertEquals(v, Double.parseDouble(sp[4]), v*1e-3);
		}
	}
}
