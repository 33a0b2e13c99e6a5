/*
 * Holds the outcome of testing one pair of transcripts or peptide groups of a gene: names and
 * subset labels, cluster statistics, per-method p-values and FDRs, and the peptide measurements of
 * each side.
 */
package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

public class TPairSubsetInfo{
	String gene;
	String condpair;
	String t1;
	String t2;
	String t3;
	String sub1;
	String sub2;
	String sub3;
	Double log2fc_1;
	Double log2fc_2;
	Double log2fc_3;
	Double frac_maxclust1;
	Double median_fcfc_maxclust1;
	Double frac_maxclust2;
	Double median_fcfc_maxclust2;
	Double mean_fcfc;
	Double diff_log2fcfc;
	Boolean true_positive=false;
	UPair<Integer> distinct_pepnums;
	Boolean pairwise=false;
	RNATPairInfo rti;
	HashMap<String,Double> method2pval=new HashMap<String,Double>();
	HashMap<String,Double> method2FDR=new HashMap<String, Double>();
	HashMap<String,Double> method2zval=new HashMap<String, Double>();
	Vector<Double> zscores;
	public UPair<Vector<Measurement>> pepmeas_t1t2;
	Vector<Measurement> remaining_eqclass_peps=new Vector();
	Vector<UPair<String>> splicpeps;
	/**
	 * Pools the fold changes of all peptides on each side into one list per side, in peptide
	 * order; pepmeas_t1t2 must be set first.
	 */
	public UPair<Vector<Double>> get_fcpairs(){
		Vector<Double> fcs_s1=new Vector();
		ObjectGetter.apply(pepmeas_t1t2.getFirst(),_e->fcs_s1.addAll(_e.getFCs(false)));
		Vector<Double> fcs_s2=new Vector();
		ObjectGetter.apply(pepmeas_t1t2.getSecond(),_e->fcs_s2.addAll(_e.getFCs(false)));
		return UPair.createU(fcs_s1,fcs_s2);	
	}
}
