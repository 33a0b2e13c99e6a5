package genome.reads;

import java.util.Vector;

/**
 * Keeps the blocks of the last region read from its source; a region inside it is answered from
 * the cache.
 */
public class CachedReadInfoSource implements ReadSource {

  ReadSource src;
  String chr = null;
  int start, end;
  Vector<int[]> blocks;

  public CachedReadInfoSource(ReadSource src) {
    this.src = src;
  }

  public String getName() {
    return src.getName();
  }

  public synchronized Vector<int[]> getBlocks(String chr, int start, int end) {
    if ( !chr.equals(this.chr) || start < this.start || end > this.end ) {
      blocks = src.getBlocks(chr, start, end);
      this.chr = chr;
      this.start = start;
      this.end = end;
    }
    Vector<int[]> rv = new Vector<int[]>();
    for(int[] b : blocks) {
      if ( b[1] >= start && b[0] <= end ) rv.add(b);
    }
    return rv;
  }
}
