package genome.reads;

import java.util.Vector;

/**
 * Aligned reads of one sample.
 */
public interface ReadSource {

  String getName();

  /** the aligned blocks {start, end} (1-based, inclusive) of the reads overlapping chr:start-end */
  Vector<int[]> getBlocks(String chr, int start, int end);
}
