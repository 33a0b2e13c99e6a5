package lmu.utils;

import java.util.Vector;

/**
 * Least-squares levels from pairwise log2 ratios: finds log2 levels y with y_i - y_j as close as
 * possible (weighted squares) to every added log2(x_i/x_j), and returns the linear levels 2^y scaled
 * to sum 1. The normal equations L y = b (L the weighted graph Laplacian) are solved with the
 * all-ones matrix added, which fixes the free offset, by conjugate gradients.
 */
public class RatioOptimizer {
	int n;
	double[][] lap;
	double[] rhs;

	public RatioOptimizer(int n) {
		this.n = n;
		lap = new double[n][n];
		rhs = new double[n];
	}

	/** one observation: log2(x_i/x_j) should be log2ratio */
	public void addPoint(int i, int j, double log2ratio, double weight) {
		lap[i][i] += weight;
		lap[j][j] += weight;
		lap[i][j] -= weight;
		lap[j][i] -= weight;
		rhs[i] += weight * log2ratio;
		rhs[j] -= weight * log2ratio;
	}

	/**
	 * At most maxIter conjugate-gradient steps (n steps solve it exactly). Returns null when the
	 * result is not a number, an empty vector for n = 0.
	 */
	public Vector<Double> optimize(int maxIter) {
		double[] y = new double[n];
		double[] r = rhs.clone();
		double[] p = r.clone();
		double rr = dot(r, r);
		for (int it = 0; it < maxIter && rr > 1e-24; it++) {
			double[] ap = new double[n];
			double psum = 0;
			for (double v : p) {
				psum += v;
			}
			for (int i = 0; i < n; i++) {
				ap[i] = psum;
				for (int j = 0; j < n; j++) {
					ap[i] += lap[i][j] * p[j];
				}
			}
			double alpha = rr / dot(p, ap);
			for (int i = 0; i < n; i++) {
				y[i] += alpha * p[i];
				r[i] -= alpha * ap[i];
			}
			double rrNew = dot(r, r);
			for (int i = 0; i < n; i++) {
				p[i] = r[i] + rrNew / rr * p[i];
			}
			rr = rrNew;
		}
		Vector<Double> ret = new Vector<>();
		double sum = 0;
		for (double v : y) {
			sum += Math.pow(2, v);
		}
		for (double v : y) {
			double level = Math.pow(2, v) / sum;
			if (Double.isNaN(level)) {
				return null;
			}
			ret.add(level);
		}
		return ret;
	}

	static double dot(double[] a, double[] b) {
		double s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i] * b[i];
		}
		return s;
	}
}
