package lmu.utils;

import java.util.Vector;

/**
 * Per-sample scaling factors s (least squares in log2): for every added pair of signals of one row,
 * log2(s_j*v_j / (s_k*v_k)) should meet the target set for (j,k), 0 unless set. Pairs are pooled
 * per sample pair (weighted mean of their log2 ratios) and solved by RatioOptimizer.
 */
public class FoldChangeOptimizer {
	int n;
	double[][] weights;
	double[][] ratioSums;
	double[][] targets;

	public FoldChangeOptimizer(int nSamples) {
		n = nSamples;
		weights = new double[n][n];
		ratioSums = new double[n][n];
		targets = new double[n][n];
	}

	public void addSignals(int j, int k, double vj, double vk, double weight) {
		weights[j][k] += weight;
		ratioSums[j][k] += weight * Math.log(vj / vk) / Math.log(2);
	}

	public void setTarget(int i, int j, double targetLogRatio) {
		targets[i][j] = targetLogRatio;
	}

	/** one multiplicative factor per sample, with mean 1 */
	public Vector<Double> optimize() {
		RatioOptimizer opt = new RatioOptimizer(n);
		for (int j = 0; j < n; j++) {
			for (int k = 0; k < n; k++) {
				if (weights[j][k] > 0) {
					opt.addPoint(j, k, targets[j][k] - ratioSums[j][k] / weights[j][k], weights[j][k]);
				}
			}
		}
		Vector<Double> levels = opt.optimize(10 * n + 10);
		return levels == null ? null : ObjectGetter.map(levels, l -> l * n);
	}
}
