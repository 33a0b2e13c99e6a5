/*
 * Answers block queries for one BAM file: each call opens the file, queries the window and turns
 * every aligned block of each mapped, non-secondary read into an inclusive {start, end} pair.
 */
package genome.reads;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import lmu.utils.FRuntimeException;

/**
 * The mapped reads of an indexed BAM file (file.bai or file.bam.bai beside it); secondary
 * alignments are left out.
 */
public class BAMSource implements ReadSource {

  File bam;
  String name;

  public BAMSource(File bam, String name) {
    this.bam = bam;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Vector<int[]> getBlocks(String chr, int start, int end) {
    Vector<int[]> rv = new Vector<int[]>();
    try(SamReader sr = SamReaderFactory.makeDefault().open(bam)) {
      // A chromosome missing from the header gives an empty result instead of a query error.
      if ( sr.getFileHeader().getSequence(chr) == null ) return rv;
      // false asks for reads overlapping the window, not only those contained in it.
      try(SAMRecordIterator it = sr.query(chr, start, end, false)) {
        while(it.hasNext()) {
          SAMRecord r = it.next();
          if ( r.getReadUnmappedFlag() || r.isSecondaryAlignment() ) continue;
          for(AlignmentBlock b : r.getAlignmentBlocks()) {
            // End is inclusive: a block starting at 100 of length 5 gives {100, 104}.
            rv.add(new int[] { b.getReferenceStart(), b.getReferenceStart() + b.getLength() - 1 });
          }
        }
      }
    } catch(IOException | RuntimeException e) {
      throw new FRuntimeException("cannot read %s: %s", e, bam, e.getMessage());
    }
    return rv;
  }
}
