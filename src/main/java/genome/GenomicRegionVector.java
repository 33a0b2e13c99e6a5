package genome;

import lmu.utils.RegionVector;

/**
 * A RegionVector with its place in the genome: an id, a chromosome and a strand.
 */
public class GenomicRegionVector extends RegionVector<Object> {

  String id, chr;
  boolean strand;

  public GenomicRegionVector(String id, String chr, boolean strand) {
    this.id = id;
    this.chr = chr;
    this.strand = strand;
  }

  public String getId() {
    return id;
  }

  public String getChr() {
    return chr;
  }

  public boolean getStrand() {
    return strand;
  }
}
