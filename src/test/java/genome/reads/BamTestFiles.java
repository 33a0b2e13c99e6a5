/*
 * Helpers that write small test inputs on chr1: SAM records, single or paired, with filler bases
 * and qualities; a sorted and indexed BAM file; a GTF of exon lines; and a sample table. Every
 * record and the BAM writer share HEADER, so all reads lie on its single chr1.
 */
package genome.reads;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.TextCigarCodec;

/** small GTF and BAM files on chr1 for the tests */
public class BamTestFiles {
	/**
	 * The header is declared coordinate-sorted with chr1 at length 100000; bam depends on this for
	 * the sort order and the index.
	 */
	static final SAMFileHeader HEADER = new SAMFileHeader();
	static {
		HEADER.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		HEADER.addSequence(new SAMSequenceRecord("chr1", 100000));
	}

	/** a single-end read */
	public static SAMRecord read(String name, int start, String cigar, boolean negative) {
		SAMRecord r = new SAMRecord(HEADER);
		r.setReadName(name);
		r.setReferenceName("chr1");
		r.setAlignmentStart(start);
		r.setCigarString(cigar);
		r.setMappingQuality(60);
		r.setReadNegativeStrandFlag(negative);
		// The read length comes from the CIGAR, so 10M100N40M gives 50 bases, because N and D are
		// not counted.
		char[] bases = new char[TextCigarCodec.decode(cigar).getReadLength()];
		Arrays.fill(bases, 'A');
		r.setReadString(new String(bases));
		// Every base quality is 'I', with the same length as the read.
		r.setBaseQualityString(new String(bases).replace('A', 'I'));
		return r;
	}

	/** a read pair, the first mate on the strand given, the second on the other one */
	public static SAMRecord[] pair(String name, int start1, String cigar1, int start2, String cigar2, boolean firstNegative) {
		// The second mate is built on the opposite strand to the first.
		SAMRecord a = read(name, start1, cigar1, firstNegative), b = read(name, start2, cigar2, !firstNegative);
		for (SAMRecord r : new SAMRecord[] {a, b}) {
			SAMRecord m = r == a ? b : a;
			r.setReadPairedFlag(true);
			r.setProperPairFlag(true);
			r.setFirstOfPairFlag(r == a);
			r.setSecondOfPairFlag(r == b);
			r.setMateReferenceName("chr1");
			// The mate's start and strand are copied from the other record, so both records must
			// exist before this loop runs.
			r.setMateAlignmentStart(m.getAlignmentStart());
			r.setMateNegativeStrandFlag(m.getReadNegativeStrandFlag());
		}
		return new SAMRecord[] {a, b};
	}

	/** writes the reads sorted, with an index */
	public static File bam(File dir, String name, SAMRecord... reads) {
		File f = new File(dir, name + ".bam");
		SAMRecord[] sorted = reads.clone();
		// The writer is told the reads are presorted and builds an index, so they must be put in
		// coordinate order first; the sort works on a clone so the caller's array stays as it was.
		Arrays.sort(sorted, new SAMRecordCoordinateComparator());
		try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(HEADER, true, f)) {
			for (SAMRecord r : sorted) w.addAlignment(r);
		}
		return f;
	}

	/** writes a GTF: each transcript as "gene strand transcript start-end,start-end..." (1-based, inclusive) */
	public static File gtf(File dir, String... transcripts) throws IOException {
		File f = new File(dir, "a.gtf");
		try (PrintWriter pw = new PrintWriter(f)) {
			for (String t : transcripts) {
				String[] sp = t.split(" ");
				for (String ex : sp[3].split(",")) {
					String[] se = ex.split("-");
					// Each exon becomes one line; for example "G1 + T1 1-100,201-300" gives two
					// exon lines of transcript T1 in gene G1.
					pw.printf("chr1\ttest\texon\t%s\t%s\t.\t%s\t.\tgene_id \"%s\"; transcript_id \"%s\";\n", se[0], se[1], sp[1], sp[0], sp[2]);
				}
			}
		}
		return f;
	}

	/** writes a sample table: rows of name, path, strand_specific, fr_sense */
	public static File table(File dir, Object... cells) throws IOException {
		File f = new File(dir, "samples.tsv");
		try (PrintWriter pw = new PrintWriter(f)) {
			pw.print("name\tpath\tstrand_specific\tfr_sense");
			// Every fourth cell starts a new row, so the cells must come in groups of four.
			for (int i = 0; i < cells.length; i++) pw.print((i % 4 == 0 ? "\n" : "\t") + cells[i]);
			pw.println();
		}
		return f;
	}
}
