package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;

/**
 * The RNA-seq side of a TPairSubsetInfo: the differential splicing test of the same two protein
 * sets (AddRNAInfos.add_rni_to_tpi) and the read counts of each set per condition
 * (AddRNAInfos.add_intens_to_rni).
 */
public class RNATPairInfo {
	/** position of the matched pair among the gene's pairs sorted by protein p-value */
	int tpi_rank;
	String gene;
	String sub1;
	String sub2;
	/** comma-separated sorted protein ids of each side */
	String t1;
	String t2;
	double fdr;
	/** true when the RNA sides matched the protein sides swapped; the values below are turned to the protein orientation */
	boolean inverted;
	double diff_log2fcfc;
	double fc_t1;
	double fc_t2;
	/** condition to the counts of its samples */
	HashMap<String,Vector<Double>> t1_cond2intens=new HashMap<String,Vector<Double>>();
	HashMap<String,Vector<Double>> t2_cond2intens=new HashMap<String,Vector<Double>>();

	/**
	 * All pairwise log2 ratios of the counts of one side, second condition over first, the
	 * conditions in sorted order (zeros skipped); empty when fewer than two conditions are known.
	 */
	Vector<Double> get_fcs(boolean first){
		HashMap<String,Vector<Double>> cond2intens=first?t1_cond2intens:t2_cond2intens;
		Vector<String> conds=ObjectGetter.toSortedVector(cond2intens.keySet(),true);
		if(conds.size()<2)
			return new Vector<Double>();
		return new Measurement(gene,cond2intens.get(conds.get(0)),cond2intens.get(conds.get(1))).getFCs(false);
	}
}
