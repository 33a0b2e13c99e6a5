package genome.reads.readcount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import lmu.utils.MapBuilder;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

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
	/** the union of the isoforms' exons */
	public RegionVector getMergedTranscript() {
		return RegionVector.merge(isoforms.values());
	}
	/** (intron start, intron end) -> the transcripts with this intron; the intron lies in [start,end) */
	public HashMap<UPair<Integer>, HashSet<String>> getIntrons() {
		HashMap<UPair<Integer>, HashSet<String>> rv = new HashMap<UPair<Integer>, HashSet<String>>();
		for(Map.Entry<String, RegionVector> e : isoforms.entrySet())
			for(Region1D r : e.getValue().getInverseRegionVector().getRegions())
				MapBuilder.update(rv, UPair.createU(r.getX1(), r.getX2()), e.getKey());
		return rv;
	}
	public String getLocationInfo() {
		return String.format("%s(%s%c %d-%d)", id, chr, strand ? '+' : '-', start, end);
	}
	/** transcript id to the coding id made from it */
	public Map<String, String> iso2coding = new HashMap<String, String>();
	/** e.g. protein_coding; null when the annotation names none */
	public String biotype;
}
