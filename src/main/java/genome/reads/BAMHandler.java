package genome.reads;

import htsjdk.samtools.BAMIndex;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;

import lmu.utils.FRuntimeException;

/**
 * Facts about BAM files read from their index.
 */
public class BAMHandler {
	/** the aligned records of all references, as counted in the BAM's .bai index */
	public static int getNumMappedReads(File bam) throws IOException {
		try (SamReader sr = SamReaderFactory.makeDefault().open(bam)) {
			if (!sr.hasIndex())
				throw new FRuntimeException("no index found for bam file: %s", bam.getAbsolutePath());
			BAMIndex idx = sr.indexing().getIndex();
			int n = 0;
			for (int i = 0; i < sr.getFileHeader().getSequenceDictionary().size(); i++)
				n += idx.getMetaData(i).getAlignedRecordCount();
			return n;
		}
	}
}
