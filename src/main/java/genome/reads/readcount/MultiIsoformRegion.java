package genome.reads.readcount;

import java.util.HashMap;
import java.util.Map;

import lmu.utils.RegionVector;

/**
 * A gene with the exon RegionVectors of its transcripts (isoforms) and the CDS RegionVectors of
 * its coding entries. start and end are inclusive.
 */
public class MultiIsoformRegion {
	public String id;
	public String chr;
	public boolean strand;
	public int start;
	public int end;
	public Map<String, RegionVector> isoforms = new HashMap<String, RegionVector>();
	/**
	 * coding id (protein id) to its CDS
	 */
	public Map<String, RegionVector> coding = new HashMap<String, RegionVector>();
	public Map<String, String> coding2iso = new HashMap<String, String>();

	public MultiIsoformRegion(String id, String chr, boolean strand, int start, int end) {
		this.id = id;
		this.chr = chr;
		this.strand = strand;
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		return String.format("%s %s(%c) %d-%d", id, chr, strand ? '+' : '-', start, end);
	}
	/** transcript id to the coding id made from it */
	public Map<String, String> iso2coding = new HashMap<String, String>();
}
