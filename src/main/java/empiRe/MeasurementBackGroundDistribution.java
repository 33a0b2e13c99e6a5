package empiRe;

import java.util.Arrays;
import java.util.Vector;

import lmu.utils.UPair;

/**
 * The empirical error of log2 fold changes for measurements of similar intensity: the log2 ratios
 * between replicates of one condition (both directions, so it is symmetric around 0). A fold change
 * is turned into a z-value through its rank in this distribution.
 */
public class MeasurementBackGroundDistribution {
	static final int QUANTILES = 20;
	double[] errors;
	/** variance of one replicate's log2 value: half the variance of the errors */
	double replicateVar;
	FCWidthInfo combined_fcinfo;

	/** errs must not be empty */
	MeasurementBackGroundDistribution(Vector<Double> errs) {
		errors = new double[errs.size()];
		for (int i = 0; i < errors.length; i++) {
			errors[i] = errs.get(i);
			replicateVar += errors[i] * errors[i] / errors.length / 2;
		}
		Arrays.sort(errors);
		combined_fcinfo = new FCWidthInfo(errs);
	}

	/** the normal quantile of err's mid-rank among the errors, kept half a rank off 0 and 1 */
	double zscore(double err) {
		double n = errors.length;
		double cdf = (count(err, false) + count(err, true)) / 2.0 / n;
		return TestNormal.N01.inverseCumulativeProbability(Math.min(Math.max(cdf, 0.5 / n), 1 - 0.5 / n));
	}

	/** number of errors below x, or with orEqual not above x */
	int count(double x, boolean orEqual) {
		int lo = 0, hi = errors.length;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (errors[mid] < x || (orEqual && errors[mid] == x)) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/**
	 * Every pairwise log2 fold change (second minus first) plus each of QUANTILES evenly spaced
	 * quantiles of the errors: the fold changes spread by the error this distribution describes.
	 */
	public Vector<Double> getLogFcsWithError(UPair<Vector<Double>> usableLog2) {
		Vector<Double> ret = new Vector<>();
		for (double a : usableLog2.getFirst()) {
			for (double b : usableLog2.getSecond()) {
				for (int q = 0; q < QUANTILES; q++) {
					ret.add(b - a + errors[(int) ((q + 0.5) / QUANTILES * errors.length)]);
				}
			}
		}
		return ret;
	}

	/**
	 * The score of fold change fc for the log2 values: the sum of the z-values of all pairwise fold
	 * changes minus fc (near 0 at the true fc, positive when the values say more than fc), and its SD.
	 */
	public UPair<Double> getScoreAndSD(Vector<Double> log1, Vector<Double> log2, double fc) {
		double score = 0;
		for (double a : log1) {
			for (double b : log2) {
				score += zscore(b - a - fc);
			}
		}
		return UPair.createU(score, TestNormal.scoreSD(log1.size(), log2.size()));
	}

	public UPair<Double> getScoreAndSD(Measurement m, double fc) {
		UPair<Vector<Double>> lv = m.getUsableLogValues();
		return getScoreAndSD(lv.getFirst(), lv.getSecond(), fc);
	}
}
