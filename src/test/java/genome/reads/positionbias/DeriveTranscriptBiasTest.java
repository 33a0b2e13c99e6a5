package genome.reads.positionbias;

import static genome.reads.BamTestFiles.bam;
import static genome.reads.BamTestFiles.read;
import static org.junit.Assert.assertEquals;

import genome.reads.BamTestFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeriveTranscriptBiasTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readStartsPerTranscript() throws Exception {
		File d = tmp.getRoot();
		File gtf = BamTestFiles.gtf(d, "G1 + T1 101-200,301-400,501-600", "G1 + T2 101-200,501-600", "G2 - T3 1001-1100,1201-1300");
		File s1 = bam(d, "s1",
				read("both", 121, "50M", false), // fits T1 and T2: not counted
				read("j12", 181, "20M100N30M", false), // exon 1 to 2: T1 only, at 80
				read("j12dup", 181, "20M100N30M", true), // same blocks on the other strand: a PCR copy
				read("j13", 171, "30M300N20M", false), // exon 1 to 3: T2 only, at 70
				read("m3end", 1001, "50M", false), // 3' end of the minus strand T3: last position
				read("m5end", 1281, "20M", true)); // 5' end of T3: counted at 20
		File s2 = bam(d, "s2",
				read("j12", 181, "20M100N30M", false), // sense in a stranded sample: counted
				read("j13", 171, "30M300N20M", true)); // antisense: fits no gene
		File table = BamTestFiles.table(d, "s1", s1, false, false, "s2", s2, true, true);
		File out = new File(d, "out.tsv");
		DeriveTranscriptBias.main(new String[] {"-gtf", gtf.getPath(), "-bams", table.getPath(), "-o", out.getPath()});

		HashMap<String, String[]> rows = new HashMap<>();
		for (String l : Files.readAllLines(out.toPath())) {
			String[] sp = l.split("\t");
			rows.put(sp[0], sp);
		}
		assertEquals(3, rows.size());
		assertCounts(rows.get("T1"), 301, 80, 3);
		assertCounts(rows.get("T2"), 201, 70, 1);
		assertCounts(rows.get("T3"), 201, 20, 1, 200, 1);
	}

	static void assertCounts(String[] row, int length, int... posAndCount) {
		assertEquals(Integer.toString(length), row[1]);
		String[] counts = row[2].split(",");
		assertEquals(length, counts.length);
		int[] expected = new int[length];
		for (int i = 0; i < posAndCount.length; i += 2) expected[posAndCount[i]] = posAndCount[i + 1];
		for (int i = 0; i < length; i++) assertEquals(row[0] + " at " + i, expected[i], Integer.parseInt(counts[i]));
	}
}
