package genome.reads.readcount;

import java.util.Collection;
import java.util.HashMap;

import lmu.utils.RegionVector;

/** the reads of one sample in one gene, per fragment class (the aligned blocks of a read or read pair) */
public class MultiIsoformRegionCount {

	public static class IsoInfo {
		public String id;
		/** the fragment classes that fit this transcript with their reads */
		public HashMap<RegionVector, Integer> fr2counts = new HashMap<>();
	}

	public MultiIsoformRegion isoform_region;
	/** fragment class -> reads, over all fragments that fit a transcript of the gene */
	public HashMap<RegionVector, Integer> tr_fragments = new HashMap<>();
	/** transcript id -> its fragment classes, only kept with details */
	public HashMap<String, IsoInfo> isoinfos = new HashMap<>();

	MultiIsoformRegionCount(MultiIsoformRegion g) {
		isoform_region = g;
	}

	void add(RegionVector rv, Collection<String> trs, int n, boolean details) {
		tr_fragments.merge(rv, n, Integer::sum);
		if (!details) return;
		for (String tr : trs) {
			IsoInfo ii = isoinfos.computeIfAbsent(tr, (_t) -> new IsoInfo());
			ii.id = tr;
			ii.fr2counts.merge(rv, n, Integer::sum);
		}
	}
}
