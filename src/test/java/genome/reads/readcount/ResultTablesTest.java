/*
 * Checks three readcount tools on small files in a temporary folder. CombineDownSampleFiles
 * appends tables to a lead table and adds a TOTAL row. CombineDiff2Overview builds an overview
 * page, one page per direction and a heatmap from a fold-change table. CondPairConsistenceSettings
 * reads a settings table and rejects settings one check at a time.
 */
package genome.reads.readcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;
import lmu.utils.UPair;

public class ResultTablesTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Delegates to DiffDiffCheckTest.write, using the temporary root as the directory.
	 */
	File write(String name, String... lines) throws Exception
	{
		return DiffDiffCheckTest.write(tmp.getRoot(), name, lines);
	}

	/** the lead file's columns, its rows and the added ones without their TOTAL rows, then the
	 * sums of the count columns */
	@Test
	public void combineDownSampleFiles() throws Exception
	{
		File lead=write("lead.tsv", "geneid\tx.reads\tx.frags\tfraction", "g1\t10\t8\t0.5");
		write("add.tsv", "geneid\tx.reads\tx.frags", "g2\t5\t4", "TOTAL\t5\t4");
		File out=new File(tmp.getRoot(), "out.tsv");
		// The -toadd file lists the paths of the tables to append, one per line.
		CombineDownSampleFiles.main(new String[] {"-lead", lead.getPath(), "-toadd", write("l.txt", tmp.getRoot()+"/add.tsv").getPath(), "-o", out.getPath()});
		List<String> l=Files.readAllLines(out.toPath());
		// The four lines are the header, g1, g2 and a newly computed TOTAL; the TOTAL row of
		// add.tsv is not carried over.
		assertEquals(4, l.size());
		assertEquals("geneid\tx.reads\tx.frags\tfraction", l.get(0));
		String[] g2=l.get(2).split("\t", -1), tot=l.get(3).split("\t", -1);
		assertEquals("g2", g2[0]);
		// add.tsv has no fraction column, so g2 gets 0 there.
		assertEquals(0.0, Double.parseDouble(g2[3]), 0);
		assertEquals("TOTAL", tot[0]);
		// The sums are 10 + 5 = 15 reads and 8 + 4 = 12 frags. The fraction column is not summed
		// and stays empty.
		assertEquals(15.0, Double.parseDouble(tot[1]), 0);
		assertEquals(12.0, Double.parseDouble(tot[2]), 0);
		assertEquals("", tot[3]);
	}

	/** both cells of the pair count the significant gene, each direction gets its page */
	@Test
	public void combineDiff2Overview() throws Exception
	{
		File t=write("t.tsv", "id\tA_vs_B.log2fc\tA_vs_B.worst_fdr", "g1\t2.0\t0.01", "g2\t-0.2\t0.8", "g3\t-0.9\t0.01");
		File gi=write("gi.tsv", "id\tsymbol\tdescription", "g1\tSYM1\tfirst gene");
		File od=new File(tmp.getRoot(), "o");
		CombineDiff2Overview.main(new String[] {"-table", t.getPath(), "-ginfos", gi.getPath(), "-od", od.getPath()});
		String html=DiffDiffCheckTest.read(new File(od, "overview.html"));
		// Each of the two cells shows one gene, g1. g2 has FDR 0.8, and g3 has a log2 fold change
		// of only -0.9.
		assertEquals(2, html.split(">1 \\(rev: ").length-1);
		assertFalse(html.contains("[<th>"));
		assertTrue(DiffDiffCheckTest.read(new File(od, "A_vs_B/index.html")).contains("<b>SYM1</b> FC: <b>2.00</b>"));
		// The reverse direction B vs A shows g1 with its fold change negated.
		assertTrue(DiffDiffCheckTest.read(new File(od, "B_vs_A/index.html")).contains("<b>SYM1</b> FC: <b>-2.00</b>"));
		assertTrue(new File(od, "diffhm.png").length()>0);
	}

	/** the settings of a pair; each check rejects with its own message, the counter defaults to OWN */
	@Test
	public void consistenceSettings() throws Exception
	{
		File f=write("s.tsv", "cond1\tcond2\tmapper\tcounttype\tdstype\tdiffmethods", "A\tB\tSTAR,hisat\tGENE\tREAD\tlimma,edgeR");
		HashMap<UPair<String>,CondPairConsistenceSettings> m=CondPairConsistenceSettings.read(f);
		CondPairConsistenceSettings s=m.get(UPair.createU("A", "B"));
		// This setting matches every field of the settings row; the method LIMMA is accepted for
		// limma, while EdgeR is rejected below.
		ReadCountSetting ok=new ReadCountSetting("STAR", COUNTER.OWN, CountType.GENE, DSTYPE.READ);
		StringBuffer sb=new StringBuffer();
		assertTrue(s.isValid(ok, "LIMMA", sb)&&s.isValid(ok, "edgeR", sb));
		assertEquals("", sb.toString());
		// Each row gives mapper, counter, count type, downsample type, method and the text
		// expected in the message. Each row breaks a single field of the valid setting.
		String[][] bad={{"bowtie", "OWN", "GENE", "READ", "limma", "mapper: bowtie"}, {"STAR", "OWN", "INTRON", "READ", "limma", "INTRON not in"},
			{"STAR", "OWN", "GENE", "FRAGMENT", "limma", "dstype: FRAGMENT"}, {"STAR", "FEATURECOUNTS", "GENE", "READ", "limma", "counter: FEATURECOUNTS"},
			{"STAR", "OWN", "GENE", "READ", "DESeq", "diffmethod: DESeq"}, {"STAR", "OWN", "GENE", "READ", "EdgeR", "diffmethod: EdgeR"}};
		for (String[] b:bad) {
			// A fresh buffer per case keeps one rejection's message from leaking into the next
			// check.
			sb=new StringBuffer();
			ReadCountSetting r=new ReadCountSetting(b[0], COUNTER.get(b[1]), CountType.get(b[2]), DSTYPE.get(b[3]));
			assertFalse(s.isValid(r, b[4], sb));
			assertTrue(sb.toString(), sb.toString().startsWith(b[5])||sb.toString().contains(b[5]));
		}
		// A null file gives a null map.
		assertEquals(null, CondPairConsistenceSettings.read(null));
	}
}
