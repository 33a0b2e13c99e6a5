package genome.reads.readcount;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A source of genes with their isoforms, in the order they were read.
 */
public abstract class IsoformRegionGetter {
	protected LinkedHashMap<String, MultiIsoformRegion> regions = new LinkedHashMap<String, MultiIsoformRegion>();

	public Collection<MultiIsoformRegion> getRegions() {
		return regions.values();
	}

	/** the gene with this id, or null */
	public MultiIsoformRegion getRegionById(String id) {
		return regions.get(id);
	}
}
