package genome;

import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;

public class Transcript {
	public String id;
	public Gene parentGene;
	public Protein protein;
	/**
	 * in transcript order after Gene.compile (descending genomic start on the minus strand)
	 */
	public Vector<Exon> exons = new Vector<Exon>();

	public Transcript(String id, Gene parentGene) {
		this.id = id;
		this.parentGene = parentGene;
	}

	/**
	 * the exons in genomic or in gene-local coordinates, as regions [start,end+1)
	 */
	public RegionVector<Transcript> getRegionVector(boolean global) {
		return toRegionVector(exons, global, this);
	}

	static <A> RegionVector<A> toRegionVector(Iterable<? extends Exon> exons, boolean global, A obj) {
		RegionVector<A> rv = new RegionVector<A>();
		rv.setObject(obj);
		for (Exon e : exons)
			rv.addRegion(global ? new Region1D(e.abs_start, e.abs_end + 1) : new Region1D(e.start, e.end + 1));
		return rv;
	}

	@Override
	public String toString() {
		return id;
	}
}
