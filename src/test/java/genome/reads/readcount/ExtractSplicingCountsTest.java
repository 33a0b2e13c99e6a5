package genome.reads.readcount;

import static genome.reads.BamTestFiles.bam;
import static genome.reads.BamTestFiles.pair;
import static genome.reads.BamTestFiles.read;
import static org.junit.Assert.assertEquals;

import genome.reads.BamTestFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import htsjdk.samtools.SAMRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractSplicingCountsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File d, gtf, samples;

	@Before
	public void write() throws Exception {
		d = tmp.getRoot();
		gtf = BamTestFiles.gtf(d, "G1 + T1 101-200,301-400,501-600", "G1 + T2 101-200,501-600");
		List<SAMRecord> s1 = new ArrayList<>(), s2 = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			s1.add(read("both" + i, 121 + 10 * i, "40M", i % 2 == 0)); // exon 1 only: T1 and T2
			s2.add(read("both" + i, 121 + 10 * i, "40M", false));
		}
		for (int i = 0; i < 3; i++) s1.add(read("j12_" + i, 181, "20M100N30M", false)); // exon 1 to 2: T1, three copies
		s2.add(read("j12", 181, "20M100N30M", false));
		for (int i = 0; i < 2; i++) s1.add(read("j13_" + i, 171, "30M300N20M", true)); // skips exon 2: T2
		s1.addAll(Arrays.asList(pair("p", 121, "40M", 311, "40M", false))); // mates in exon 1 and 2: one T1 fragment
		File b1 = bam(d, "s1", s1.toArray(new SAMRecord[0])), b2 = bam(d, "s2", s2.toArray(new SAMRecord[0]));
		samples = BamTestFiles.table(d, "s1", b1, false, false, "s2", b2, false, false);
	}

	/** main returns while its extractor thread still writes */
	static void run(String... args) throws Exception {
		ExtractSplicingCounts.main(args);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof ExtractSplicingCounts.ExtractorThread) t.join();
	}

	/** block header -> its lines reads, frags and ds without the correlation column */
	static HashMap<String, List<String>> blocks(File f) throws Exception {
		HashMap<String, List<String>> rv = new HashMap<>();
		List<String> cur = null;
		for (String l : Files.readAllLines(f.toPath())) {
			if (l.startsWith(">")) rv.put(l.substring(1), cur = new ArrayList<>());
			else cur.add(l.replaceFirst("\t[-0-9.]+\t", "\t"));
		}
		return rv;
	}

	@Test
	public void countsPerTranscriptSet() throws Exception {
		File out = new File(d, "out.txt"), introns = new File(d, "introns.txt");
		run("-samples", samples.getPath(), "-gtf", gtf.getPath(), "-o", out.getPath(), "-minfrags", "1",
				"-nthreads", "2", "-intronout", introns.getPath());
		HashMap<String, List<String>> b = blocks(out);
		assertEquals(4, b.size());
		assertEquals(Arrays.asList("reads\t10.00\t5.00", "frags\t7.00\t5.00", "ds\t9.58\t5.00"), b.get("G1\tTOTAL"));
		assertEquals(Arrays.asList("reads\t4.00\t4.00", "frags\t4.00\t4.00", "ds\t4.00\t4.00"), b.get("G1\tT1,T2"));
		// three copies of one junction read and a pair: 4 reads, 2 fragments, 1 + log2(3) + 1 downsampled
		assertEquals(Arrays.asList("reads\t4.00\t1.00", "frags\t2.00\t1.00", "ds\t3.58\t1.00"), b.get("G1\tT1"));
		assertEquals(Arrays.asList("reads\t2.00\t0.00", "frags\t1.00\t0.00", "ds\t2.00\t0.00"), b.get("G1\tT2"));
		HashMap<String, List<String>> in = blocks(introns);
		assertEquals(2, in.size());
		assertEquals("reads\t3.00\t1.00", in.get("G1\t201\t301").get(0));
		assertEquals("reads\t2.00\t0.00", in.get("G1\t201\t501").get(0));
	}

	/** a fragment's transcript set is taken from the first sample of the table that holds it */
	@Test
	public void transcriptSetOfFirstSampleInTable() throws Exception {
		// in s3, T2 has too few reads to be detected: its exon-1 reads at 121 and 131 fit T1 alone
		File b3 = bam(d, "s3", read("a", 121, "40M", false), read("b", 131, "40M", false), read("j1", 181, "20M100N30M", false), read("j2", 181, "20M100N30M", false));
		File out = new File(d, "o3.txt");
		run("-samples", BamTestFiles.table(d, "s3", b3, false, false, "s1", new File(d, "s1.bam"), false, false).getPath(), "-gtf", gtf.getPath(), "-o", out.getPath(), "-minfrags", "1");
		assertEquals(Arrays.asList("reads\t4.00\t6.00", "frags\t3.00\t4.00"), blocks(out).get("G1\tT1").subList(0, 2));
	}

	@Test
	public void coverageAlongMergedTranscript() throws Exception {
		File cov = new File(d, "cov");
		run("-samples", samples.getPath(), "-gtf", gtf.getPath(), "-o", new File(d, "o").getPath(),
				"-coverageout", cov.getPath());
		List<String> l = Files.readAllLines(new File(cov, "s2.coverage").toPath());
		assertEquals(">G1\t300", l.get(0));
		int[] c = Arrays.stream(l.get(1).split(" ")).mapToInt(Integer::parseInt).toArray();
		// reads at 121..151 cover 40 bases each; the junction read 20 bases of exon 1 and 30 of exon 2
		assertEquals(0, c[19]);
		assertEquals(1, c[20]);
		assertEquals(4, c[59]);
		assertEquals(3, c[60]);
		assertEquals(2, c[89]);
		assertEquals(1, c[90]);
		assertEquals(1, c[99]);
		assertEquals(1, c[129]);
		assertEquals(0, c[130]);
	}
}
