// Stand-in for a read mapper (own code), used by the workflow's command stand-ins in stubs/workflow/bin.
package stubs.workflow;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for a read mapper, run by stubs/workflow/bin/mapping: places the reads of a FASTQ file
 * (and their mates) one fragment after another on one made-up chromosome and writes a sorted BAM
 * with its index. Arguments: fw.fastq rw.fastq|- out.bam out.bai
 */
public class StandinMapping {
	static String[] next(BufferedReader r) throws IOException {
		String[] rec = new String[4];
		for (int i = 0; i < 4; i++)
			if ((rec[i] = r.readLine()) == null)
				return null;
		return rec;
	}

	static SAMRecord record(SAMFileHeader h, String[] fq, int pos, boolean paired, boolean first, int matepos) {
		SAMRecord r = new SAMRecord(h);
		r.setReadName(fq[0].substring(1).split("\\s")[0].replaceAll("/[12]$", ""));
		r.setReadString(fq[1]);
		r.setBaseQualityString(fq[3]);
		r.setReferenceName("chr1");
		r.setAlignmentStart(pos);
		r.setCigarString(fq[1].length() + "M");
		r.setMappingQuality(60);
		if (paired) {
			r.setReadPairedFlag(true);
			r.setProperPairFlag(true);
			r.setFirstOfPairFlag(first);
			r.setSecondOfPairFlag(!first);
			r.setReadNegativeStrandFlag(!first);
			r.setMateNegativeStrandFlag(first);
			r.setMateReferenceName("chr1");
			r.setMateAlignmentStart(matepos);
		}
		return r;
	}

	public static void main(String[] args) throws IOException {
		SAMFileHeader h = new SAMFileHeader();
		h.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		h.addSequence(new SAMSequenceRecord("chr1", 100_000_000));
		File bam = new File(args[2]);
		try (BufferedReader fw = new BufferedReader(new FileReader(args[0]));
				BufferedReader rw = args[1].equals("-") ? null : new BufferedReader(new FileReader(args[1]));
				SAMFileWriter w = new SAMFileWriterFactory().makeBAMWriter(h, true, bam)) {
			int pos = 1;
			for (String[] r; (r = next(fw)) != null; pos += 1000) {
				String[] m = rw == null ? null : next(rw);
				w.addAlignment(record(h, r, pos, m != null, true, pos + 500));
				if (m != null)
					w.addAlignment(record(h, m, pos + 500, true, false, pos));
			}
		}
		try (SamReader sr = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS)
				.open(bam)) {
			BAMIndexer.createIndex(sr, new File(args[3]));
		}
	}
}
