/*
 * Compares one measurement's replicate values between two conditions against its background
 * distribution and stores a signed z-score. When the median log fold change lies beyond the
 * fold-change boundary, the score is taken against the boundary instead if that gives a smaller
 * magnitude.
 */
package empiRe;

import java.util.Collections;
import java.util.Vector;

import lmu.utils.UPair;

public class SubEntryDiffInfo{

		
	private EmpiRe empiRe;
	Measurement m;
	double N0_zscore;
	Vector<Double> log_foldchange_distrib;
	double med_fc;
	public double prediff;
	SubEntryDiffInfo(EmpiRe empiRe,Measurement m,  FCWidthInfo fcinfo){
		this.empiRe=empiRe;
		this.m=m;
		UPair<Vector<Double>> logvals = m.getUsableLogValues();
		MeasurementBackGroundDistribution mrmbgd_ = empiRe.measurementToBackGroundDistribution.get(m);
		
		log_foldchange_distrib = mrmbgd_.getLogFcsWithError(logvals);
		Collections.sort(log_foldchange_distrib);
		// Upper median of the sorted distribution: for 4 values this is index 2.
		med_fc = log_foldchange_distrib.get((int)(log_foldchange_distrib.size()*0.5));
		
		UPair<Double> sco_sd_npz = mrmbgd_.getScoreAndSD(logvals.getFirst(), logvals.getSecond(),0.0);
		
		int n1  = logvals.getFirst().size();
		int n2 =  logvals.getSecond().size();
		
		UPair<Double> sco_sd_npzm = mrmbgd_.getScoreAndSD(m, med_fc);
		
		double N0_zscore_ = TestNormal.getN0DiffZscore(sco_sd_npz.getFirst(),sco_sd_npzm.getFirst(),n1,n2);
		// prediff keeps this unbounded score even when the boundary step below replaces N0_zscore.
		prediff=N0_zscore_;
		
		// When the median lies below the lower boundary or above the upper one, the score is also
		// computed against that boundary, and the smaller magnitude wins, signed like the observed
		// score.
		if(		((med_fc < 0.0 && med_fc< fcinfo.boundary.getFirst()) 
				|| (med_fc>0.0 && med_fc>fcinfo.boundary.getSecond()))){//analyze also bond fc

			
			UPair<Double> sco_sd_npzm_bond = mrmbgd_.getScoreAndSD(m,med_fc < fcinfo.boundary.getFirst() ? fcinfo.boundary.getFirst() : fcinfo.boundary.getSecond());
			double N0_zscore_bond = TestNormal.getN0DiffZscore(sco_sd_npz.getFirst(),sco_sd_npzm_bond.getFirst(),n1,n2);
			double signval = sco_sd_npz.getFirst() <0 ? -1 : 1;
			N0_zscore_=Math.min(Math.abs(N0_zscore_bond), Math.abs(N0_zscore_))* signval;
		}
		
		N0_zscore = N0_zscore_;
		
	}
	

	
	
}
