package empiRe;

import java.util.Collections;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import lmu.utils.UPair;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Normal approximations for the scores of MeasurementBackGroundDistribution: a score is the sum of
 * the z-values of the n1*n2 pairwise fold changes of one measurement. Two pairs that share a
 * replicate correlate by 0.5, so the score's variance is n1*n2*(n1+n2)/2. The SD of a difference
 * of two scores is found by simulating normal replicates, once for each n1, n2.
 */
public class TestNormal {
	static final NormalDistribution N01 = new NormalDistribution(0, 1);
	static final int SIMULATIONS = 4000;

	static double scoreSD(int n1, int n2) {
		return Math.sqrt(n1 * n2 * (n1 + n2) / 2.0);
	}

	/**
	 * How far the score at fc 0 lies from the score at another fc, in units of the SD that this
	 * difference has, for n1 and n2 replicates, when fc is the median of getLogFcsWithError and the
	 * replicates are normal: then it is a standard normal z-score.
	 */
	public static double getN0DiffZscore(double scoreAt0, double scoreAtFc, int n1, int n2) {
		return (scoreAt0 - scoreAtFc) / diffSD.computeIfAbsent(n1 + "," + n2, k -> simulateDiffSD(n1, n2));
	}

	static ConcurrentHashMap<String, Double> diffSD = new ConcurrentHashMap<>();

	/** root mean square of that difference over normal data simulated with a fixed seed */
	static double simulateDiffSD(int n1, int n2) {
		Vector<Double> errors = new Vector<>();
		for (int i = 0; i < 2000; i++) {
			errors.add(Math.sqrt(2) * N01.inverseCumulativeProbability((i + 0.5) / 2000));
		}
		MeasurementBackGroundDistribution bg = new MeasurementBackGroundDistribution(errors);
		Random r = new Random(n1 * 1000 + n2);
		double sum = 0;
		for (int i = 0; i < SIMULATIONS; i++) {
			Vector<Double> a = new Vector<>();
			Vector<Double> b = new Vector<>();
			for (int j = 0; j < n1; j++) {
				a.add(r.nextGaussian());
			}
			for (int j = 0; j < n2; j++) {
				b.add(r.nextGaussian());
			}
			Vector<Double> fcs = bg.getLogFcsWithError(UPair.createU(a, b));
			Collections.sort(fcs);
			double diff = bg.getScoreAndSD(a, b, 0).getFirst() - bg.getScoreAndSD(a, b, fcs.get(fcs.size() / 2)).getFirst();
			sum += diff * diff;
		}
		return Math.sqrt(sum / SIMULATIONS);
	}

	/** two-sided p-value of a standard normal z-score */
	static double pval(double z) {
		return 2 * N01.cumulativeProbability(-Math.abs(z));
	}
}
