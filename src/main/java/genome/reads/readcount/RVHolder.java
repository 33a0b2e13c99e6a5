/*
 * Gathers the keys of several fragment-class count maps into one set, each kept once in the order
 * first met.
 */
package genome.reads.readcount;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;

import lmu.utils.RegionVector;

/** the fragment classes seen in any of several count maps */
public class RVHolder {
	LinkedHashSet<RegionVector> rvs = new LinkedHashSet<>();

	public static RVHolder union(Collection<? extends Map<RegionVector, Integer>> maps) {
		RVHolder h = new RVHolder();
		// The counts are ignored; only the keys are taken.
		for (Map<RegionVector, Integer> m : maps) h.rvs.addAll(m.keySet());
		return h;
	}

	public Collection<RegionVector> getRegionVectors() {
		return rvs;
	}
}
