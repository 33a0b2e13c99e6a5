/*
 * Builds a small genome and GTF in a temporary folder and checks GenomicPeptidOme. The plus-strand
 * gene G1 on chr1 and the spliced minus-strand gene G2 on chr2 carry the same 54-base CDS. The
 * tests cover the peptide table written by main and read back, digestion with length limits and
 * missed cleavages, and CDS inference. They also check the junction peptides that an extra isoform
 * makes. setUp writes the FASTA, its index and the GTF before each test, and one test appends to
 * that GTF.
 */
package genome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenomicPeptidOmeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * There are 18 codons (54 bases), the last of them a stop; a test below asserts that this
	 * translates to MSTAGLKWAVDEFGHIR.
	 */
	static final String CDS = "ATGTCTACTGCTGGTCTGAAATGGGCTGTTGATGAATTTGGTCATATTCGTTAA";
	File fa, fai, gtf;

	/**
	 * chr1: the plus strand gene G1 (exon 11-64, CDS 11-61); chr2: the same CDS spliced after
	 * base 20 (inside codon 7) into two exons of the minus strand gene G2
	 */
	@Before
	public void setUp() throws Exception {
		String n = "NNNNNNNNNN";
		// Worked for chr2: the forward string is 10 + 20 + 20 + 34 + 10 = 94 bases, and reverse
		// complementing maps position i to 95 - i. The first 20 CDS bases (11-30) land at 65-84,
		// the 20-base insert at 45-64, and the last 34 CDS bases at 11-44, with the stop codon at
		// 11-13.
		String[][] chrs = { { "chr1", n + CDS + n }, { "chr2", GenomicUtils.reverseComplement(n + CDS.substring(0, 20) + "GTAAGTCCCCCCCCCCCTAG" + CDS.substring(20) + n) } };
		StringBuilder fasta = new StringBuilder(), index = new StringBuilder();
		for (String[] c : chrs) {
			fasta.append('>').append(c[0]).append('\n');
			// An index line holds the name, the length, the byte offset of the first base, 30
			// bases per line and 31 bytes per line with the newline. The offset is fasta.length()
			// taken after the header is appended and before any sequence.
			index.append(String.format("%s\t%d\t%d\t30\t31\n", c[0], c[1].length(), fasta.length()));
			for (int i = 0; i < c[1].length(); i += 30)
				fasta.append(c[1], i, Math.min(i + 30, c[1].length())).append('\n');
		}
		fa = write("g.fa", fasta.toString());
		fai = write("g.fa.fai", index.toString());
		String a1 = "\tgene_id \"G1\"; transcript_id \"T1\"; protein_id \"P1\";\n", a2 = "\tgene_id \"G2\"; transcript_id \"T2\"; protein_id \"P2\";\n";
		// G1's CDS 11-61 stops before the stop codon at 62-64; G2's CDS pieces 14-44 and 65-84 are
		// the chr2 positions worked out above.
		gtf = write("a.gtf", "chr1\tt\tgene\t11\t64\t.\t+\t." + a1 + "chr1\tt\ttranscript\t11\t64\t.\t+\t." + a1 + "chr1\tt\texon\t11\t64\t.\t+\t." + a1 + "chr1\tt\tCDS\t11\t61\t.\t+\t0" + a1
				+ "chr2\tt\texon\t11\t44\t.\t-\t." + a2 + "chr2\tt\texon\t65\t84\t.\t-\t." + a2 + "chr2\tt\tCDS\t14\t44\t.\t-\t2" + a2 + "chr2\tt\tCDS\t65\t84\t.\t-\t0" + a2);
	}

	File write(String name, String content) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	@Test
	public void mainWritesTableThatReadsBack() throws Exception {
		File out = new File(tmp.getRoot(), "peptides.tsv");
		GenomicPeptidOme.main(new String[] { "-gtf", gtf.getPath(), "-dna", fa.getPath(), "-dnaindex", fai.getPath(), "-tr", "-o", out.getPath() });
		GenomicPeptidOme gpo = new GenomicPeptidOme(out);
		// The two tryptic peptides come out, plus the peptide with one missed cleavage that joins
		// them.
		assertEquals(new TreeSet<String>(Arrays.asList("MSTAGLK", "WAVDEFGHIR", "MSTAGLKWAVDEFGHIR")), new TreeSet<String>(gpo.getPeptides()));
		assertEquals(3, gpo.getPeptidesForGeneId("G1").size());
		// MSTAGLK is codons 1-7, 21 bases: 11-31 on chr1. On chr2 its first 20 bases sit in 65-84
		// and its 21st base is at 44, across the intron.
		assertEquals(new TreeSet<String>(Arrays.asList("11-31", "44-44,65-84")), locations(gpo, "MSTAGLK"));
		// WAVDEFGHIR is codons 8-17, 30 bases: 32-61 on chr1 and 14-43 on chr2.
		assertEquals(new TreeSet<String>(Arrays.asList("32-61", "14-43")), locations(gpo, "WAVDEFGHIR"));
		assertEquals(new TreeSet<String>(Arrays.asList("11-61", "14-44,65-84")), locations(gpo, "MSTAGLKWAVDEFGHIR"));
		// MSTAGLK is found in both G1 and G2, so it is not unique to one gene.
		assertFalse(gpo.isGeneUniq("MSTAGLK"));
		assertEquals(new HashSet<String>(Arrays.asList("P2")), gpo.getSrc("WAVDEFGHIR").get("G2"));
		// the rows of the reread table are written again unchanged
		File again = new File(tmp.getRoot(), "again.tsv");
		gpo.write(new PrintWriter(again));
		assertEquals(Files.readAllLines(out.toPath()), Files.readAllLines(again.toPath()));
	}

	/** the regions of each locus of pep, 1-based inclusive */
	static TreeSet<String> locations(GenomicPeptidOme gpo, String pep) {
		return new TreeSet<String>(ObjectGetter.map(gpo.getGenomicInfo(pep), gp -> GenomicPeptide.regionsToString(gp.getRegionVector(true))));
	}

	@Test
	public void libraryRulesMissedCleavagesAndInferCDS() throws Exception {
		GenomeSequenceExtractor gex = new GenomeSequenceExtractor(fa, fai);
		GFFBasedIsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(gtf, null, null);
		// With 0 as the last argument only the two fully cleaved peptides appear.
		GenomicPeptidOme none = new GenomicPeptidOme(annot, gex, false, 6, 30, 0);
		assertEquals(new TreeSet<String>(Arrays.asList("MSTAGLK", "WAVDEFGHIR")), new TreeSet<String>(none.getPeptides()));
		// A gene id with no peptides gives null, not an empty collection.
		assertNull(none.getPeptidesForGeneId("G3"));
		// the window is applied after trimming: only the 17mer with one missed cleavage is long enough
		GenomicPeptidOme longOnes = new GenomicPeptidOme(annot, gex, false, 11, 30, 1);
		assertEquals(Arrays.asList("MSTAGLKWAVDEFGHIR"), ObjectGetter.toVector(longOnes.getPeptides()));

		for (var g : annot.getRegions()) {
			RegionVector tr = g.isoforms.values().iterator().next();
			// the ORF from the first ATG to the stop is the annotated CDS on both strands
			assertEquals(g.coding.values().iterator().next(), GenomicPeptidOme.inferCDS(gex, g.chr, g.strand, tr));
		}
		// Splicing T2 on the minus strand gives the CDS back base for base, stop codon included.
		assertEquals(CDS, GenomicUtils.getSplicedSeq("chr2", false, annot.getRegions().stream().filter(g -> g.id.equals("G2")).findFirst().get().isoforms.get("T2"), gex, true));
		// A trailing incomplete codon translates as X.
		assertEquals("MSTAGLKWAVDEFGHIRX", GenomicUtils.translate(CDS + "A"));
	}

	@Test
	public void splicedPairsAreOverlapsWithoutCommonCodingIds() throws Exception {
		// P1b skips codons 8-10 (WAV): MSTAGLK DEFGHIR
		String a = "\tgene_id \"G1\"; transcript_id \"T1b\"; protein_id \"P1b\";\n";
		// T1b has exons 11-31 and 41-64, so it skips 32-40, the 9 bases of codons 8-10.
		Files.writeString(gtf.toPath(), "chr1\tt\texon\t11\t31\t.\t+\t." + a + "chr1\tt\texon\t41\t64\t.\t+\t." + a + "chr1\tt\tCDS\t11\t31\t.\t+\t0" + a + "chr1\tt\tCDS\t41\t61\t.\t+\t0" + a, StandardOpenOption.APPEND);
		GenomicPeptidOme gpo = new GenomicPeptidOme(new GFFBasedIsoformRegionGetter(gtf, null, null), new GenomeSequenceExtractor(fa, fai));
		var pairs = gpo.getSplicedPairs(gpo.getPeptides(), false, false);
		HashMap<String, TreeSet<String>> partners = new HashMap<>();
		pairs.forEach((k, v) -> partners.put(k.get0(), new TreeSet<>(ObjectGetter.map(v, t -> t.get0()))));
		// DEFGHIR lies inside WAVDEFGHIR and MSTAGLKWAVDEFGHIR, MSTAGLK is shared by P1 and P1b
		assertEquals(Set.of("MSTAGLKDEFGHIR", "WAVDEFGHIR", "MSTAGLKWAVDEFGHIR"), partners.keySet());
		assertEquals(Set.of("WAVDEFGHIR", "MSTAGLKWAVDEFGHIR"), partners.get("MSTAGLKDEFGHIR"));
		assertEquals(Set.of("MSTAGLKDEFGHIR"), partners.get("WAVDEFGHIR"));
		// the partners of the only gene unique junction peptide are also in G2
		assertTrue(gpo.isGeneUniq("MSTAGLKDEFGHIR"));
		// With the second argument true no pairs remain.
		assertTrue(gpo.getSplicedPairs(gpo.getPeptides(), true, false).isEmpty());
	}
}
