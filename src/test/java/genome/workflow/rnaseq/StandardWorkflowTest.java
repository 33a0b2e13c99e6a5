/*
 * Runs StandardWorkflow.main end to end inside a temporary folder. Each test writes fastq inputs
 * and a sample table, and config() writes an XML file that points the input, working, output and
 * log folders into that folder. The tests then check the overview table, the samples table, BAM
 * read counts and reports under out/. A second start with an extra sample must rebuild the tables
 * so they include it. SampleInfo.readSamples is also called directly, to check how it resolves
 * fastq paths and which rows it rejects.
 */
package genome.workflow.rnaseq;

import static org.junit.Assert.*;

import genome.reads.BAMHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import lmu.utils.UPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** runs the Slurm and command stand-ins of stubs/, which the pom puts on the PATH of the tests */
public class StandardWorkflowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates missing parent folders first, so nested paths such as in/a/fw.fastq work on the
	 * empty temporary root; an existing file is overwritten, which the second workflow start
	 * relies on for samples.tsv.
	 */
	File write(String path, String content) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}

	String fastq(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append("@r" + i + "\nACGTTGCAAGGCTTAACCGT\n+\nIIIIIIIIIIIIIIIIIIII\n");
		return sb.toString();
	}

	/** the workflow's configuration, on the sample table samples.tsv */
	File config() throws Exception {
		// Creates the empty hs.gtf in the input folder, the annotation file that the organism
		// element of the configuration names.
		write("in/hs.gtf", "");
		// The trailing slash lets each folder be appended by plain concatenation, as in root +
		// "samples.tsv".
		String root = tmp.getRoot().getAbsolutePath() + "/";
		// The overview path is made absolute against the test process's working directory, while
		// every other path lies under the temporary root.
		return write("wf.xml", "<workflow organism=\"9606\" poll=\"0.2\"><samples>" + root + "samples.tsv</samples>"
				+ "<input>" + root + "in</input><working>" + root + "work</working><output>" + root + "out</output>"
				+ "<logs>" + root + "logs</logs><mapper>star</mapper><organism name=\"9606\" gtf=\"hs.gtf\"/>"
				+ "<slurm maxsubmitted=\"10\"><overview>" + new File("stubs/slurm/squeue-overview").getAbsolutePath()
				+ "</overview><cluster name=\"local\" maxmem=\"64\" maxtime=\"48\"/></slurm></workflow>");
	}

	@Test
	public void theStartRunsTheMappingStageToItsEnd() throws Exception {
		// s1 is paired with three reads per side; s2 has only a forward file with two reads, and
		// its empty rw cell makes it single-end.
		write("in/a/fw.fastq", fastq(3));
		write("in/a/rw.fastq", fastq(3));
		write("in/b/fw.fastq", fastq(2));
		write("samples.tsv", "sample\tcondition\tfw\trw\ns1\tctrl\ta/fw.fastq\ta/rw.fastq\ns2\ttreat\tb/fw.fastq\t\n");
		File cfg = config();
		StandardWorkflow.main(new String[] {"-config", cfg.getAbsolutePath()});
		// sorted() orders the rows below the header, so the result does not depend on the order in
		// which samples finish; nreads is 3 for s1 (counted in pairs) and 2 for s2.
		assertEquals("condition\texp\treplicate\tmapper\tnreads\tdirname\n"
				+ "ctrl\t1\ts1\tstar\t3\tSAMPLECOUNTS/s1/STAR_COUNTS\ntreat\t1\ts2\tstar\t2\tSAMPLECOUNTS/s2/STAR_COUNTS\n",
				sorted("out/MAPPING_OVERVIEW/star_overview.tsv"));
		// paired_end is true only for s1, the one sample with an rw file.
		assertEquals("name\tpath\tcutchrprefix\ttransformpairreadid\tautodetect\tpaired_end\tstrand_specific\tfr_sense\tMTchrname\n"
				+ "s1\tMAPPING/s1/star.bam\t\tfalse\tfalse\ttrue\tfalse\tfalse\t\n"
				+ "s2\tMAPPING/s2/star.bam\t\tfalse\tfalse\tfalse\tfalse\tfalse\t\n",
				sorted("out/DOWNSAMPLE/star.9606/samples.table"));
		// Three pairs give six mapped reads, because both mates of each pair are counted.
		assertEquals(6, BAMHandler.getNumMappedReads(new File(tmp.getRoot(), "out/MAPPING/s1/star.bam")));
		assertTrue(new File(tmp.getRoot(), "out/MAPPING_OVERVIEW/STAR/index.html").exists());
		assertTrue(new File(tmp.getRoot(), "out/DOWNSAMPLE/star.9606/GENE.tsv").exists());
		// a second start with a late sample runs its jobs and again the tables' jobs, the rest is on disk
		write("samples.tsv", "sample\tcondition\tfw\trw\ns1\tctrl\ta/fw.fastq\ta/rw.fastq\ns2\ttreat\tb/fw.fastq\t\n"
				+ "s3\ttreat\tb/fw.fastq\t\n");
		// Same configuration, but s3 has been appended; s3 reuses b/fw.fastq, so it also has 2
		// reads.
		StandardWorkflow.main(new String[] {"-config", cfg.getAbsolutePath()});
		// endsWith checks the last two sorted rows, s2 and then s3, because "s2" sorts before "s3"
		// on equal preceding fields.
		assertTrue(sorted("out/MAPPING_OVERVIEW/STAR/mappinginfos.tsv").endsWith("\ntreat\t1\ts2\tstar\t2\tSAMPLECOUNTS/s2/STAR_COUNTS\n"
				+ "treat\t1\ts3\tstar\t2\tSAMPLECOUNTS/s3/STAR_COUNTS\n"));
		assertTrue(sorted("out/DOWNSAMPLE/star.9606/samples.table").contains("\ns2\tMAPPING/s2/star.bam\t\tfalse\tfalse\tfalse\tfalse"));
		assertTrue(Files.readString(new File(tmp.getRoot(), "out/DOWNSAMPLE/star.9606/GENE.tsv").toPath()).contains("\ts3"));
	}

	/** the pom's STANDIN_SINGLE_END has the sradump stand-in write no reverse file for SRR2 */
	@Test
	public void sraDumpWithoutReverseFileIsMappedSingleEnd() throws Exception {
		write("samples.tsv", "sra\tcondition\nSRR1\tctrl\nSRR2\ttreat\n");
		File cfg = config();
		StandardWorkflow.main(new String[] {"-config", cfg.getAbsolutePath()});
		assertEquals(1, BAMHandler.getNumMappedReads(new File(tmp.getRoot(), "out/MAPPING/SRR2/star.bam")));
		assertEquals(2, BAMHandler.getNumMappedReads(new File(tmp.getRoot(), "out/MAPPING/SRR1/star.bam")));
	}

	/**
	 * Reads every line, takes the first one off as the header and sorts the rest in natural String
	 * order (sort(null)). It then rejoins them with a trailing newline, matching how the files
	 * end; an empty file would fail on remove(0).
	 */
	String sorted(String path) throws Exception {
		Vector<String> l = new Vector<>(Files.readAllLines(new File(tmp.getRoot(), path).toPath()));
		String header = l.remove(0);
		l.sort(null);
		return header + "\n" + String.join("\n", l) + "\n";
	}

	@Test
	public void readSamplesChecksTheFastqFiles() throws Exception {
		// The table has no fw or rw columns, so readSamples must find the files under
		// in/<sample>/; s1 has both gz files, s2 only a plain forward file.
		write("in/s1/fw.fastq.gz", "");
		write("in/s1/rw.fastq.gz", "");
		write("in/s2/fw.fastq", "");
		File in = new File(tmp.getRoot(), "in");
		Vector<SampleInfo> s = SampleInfo.readSamples(write("t1.tsv", "sample\tcondition\ns1\tctrl\ns2\ttreat\n"), "9606", in);
		assertEquals(UPair.createU("s1/fw.fastq.gz", "s1/rw.fastq.gz"), s.get(0).raw_fastq);
		assertEquals(UPair.createU("s2/fw.fastq", null), s.get(1).raw_fastq);
		// Without a taxid column, the organism is the default passed in, "9606".
		assertEquals("9606", s.get(1).organism);
		// an empty rw cell is a single-end sample, not the input folder
		s = SampleInfo.readSamples(write("t2.tsv", "sample\tcondition\ttaxid\tfw\trw\ns2\tc\t10090\ts2/fw.fastq\t\n"), "9606", in);
		assertEquals(UPair.createU("s2/fw.fastq", null), s.get(0).raw_fastq);
		assertEquals("10090", s.get(0).organism);
		try {
			// s3/fw.fq does not exist under in/, so readSamples throws, and the message must name
			// the path.
			SampleInfo.readSamples(write("t3.tsv", "sample\tcondition\tfw\ns3\tc\ts3/fw.fq\n"), "9606", in);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("s3/fw.fq"));
		}
		try {
			// A condition value with a space, "c d", is rejected, with a message that mentions the
			// condition.
			SampleInfo.readSamples(write("t4.tsv", "sample\tcondition\ns1\tc d\n"), "9606", in);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("condition"));
		}
	}
}
