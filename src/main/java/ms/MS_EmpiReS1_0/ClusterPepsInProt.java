package ms.MS_EmpiReS1_0;

import empiRe.DoubleDiffResult;
import empiRe.EmpiRe;
import empiRe.Measurement;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.ObjectGetter;

/**
 * Finds the peptides of a protein that agree on one fold change, under the error model of an
 * EmpiRe that holds them: two peptides agree when the double-differential test of the one against
 * the other is not significant.
 */
public class ClusterPepsInProt {
	/**
	 * The largest run of peptides, in the order of their fold changes, whose two outermost peptides
	 * agree at level alpha (p-value >= alpha); peptides without values in both conditions are left
	 * out. Of runs of equal size the one with the lowest fold changes wins. Empty if no peptide has
	 * values in both conditions.
	 */
	public static Vector<Measurement> find_main_cluster(Vector<Measurement> peps, EmpiRe e, double alpha){
		Vector<Measurement> sorted=ObjectGetter.filter(peps, _m->_m.getUsableLogValues().getFirst().size()>0 && _m.getUsableLogValues().getSecond().size()>0);
		sorted.sort(Comparator.comparingDouble(Measurement::getMeasurableFoldChange));
		int best_start=0;
		int best_end=0;
		for(int start=0; start<sorted.size(); start++){
			int end=start+1;
			while(end<sorted.size() && test(ObjectGetter.toVector(sorted.get(start)), ObjectGetter.toVector(sorted.get(end)), e).pval>=alpha)
				end++;
			if(end-start>best_end-best_start){
				best_start=start;
				best_end=end;
			}
		}
		return new Vector<Measurement>(sorted.subList(best_start, best_end));
	}

	/**
	 * The median log2 fold change difference between the peptides of the main cluster and the
	 * other peptides of all (main minus rest); 0 when either side has no measurable peptide.
	 */
	public static double assess_median_fcdiff(Vector<Measurement> main_cluster, Vector<Measurement> all, EmpiRe e){
		HashSet<Measurement> in_main=ObjectGetter.toSet(main_cluster);
		Vector<Measurement> rest=ObjectGetter.filter(all, _m->!in_main.contains(_m));
		double fcfc=test(main_cluster, rest, e).medianFCFC;
		return Double.isNaN(fcfc)?0:fcfc;
	}

	static DoubleDiffResult test(Vector<Measurement> set1, Vector<Measurement> set2, EmpiRe e){
		return e.getDoubleDiffResult(ObjectGetter.map(set1, Measurement::getId), ObjectGetter.map(set2, Measurement::getId));
	}
}
