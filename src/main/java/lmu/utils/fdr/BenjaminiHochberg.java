package lmu.utils.fdr;

import java.util.Collection;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

/** Benjamini-Hochberg adjustment of p-values (false discovery rates) */
public class BenjaminiHochberg {

	/**
	 * Step-up: the i-th smallest of m p-values gets min over k >= i of p_k*m/k, capped at 1.
	 * setAdjusted gets every element once with its adjusted value; a NaN p-value stays NaN.
	 */
	public static <A> void adjust_pvalues(Collection<A> items, Function<A, Double> pval, Consumer<Pair<A, Double>> setAdjusted) {
		Vector<Pair<Double, A>> sorted = ObjectGetter.map(items, a -> Pair.create(pval.apply(a), a));
		sorted.sort((a, b) -> Double.compare(a.getFirst(), b.getFirst()));
		int m = sorted.size();
		double[] adjusted = new double[m];
		double min = 1;
		for (int i = m - 1; i >= 0; i--) {
			double p = sorted.get(i).getFirst();
			if (!Double.isNaN(p)) {
				min = Math.min(min, p * m / (i + 1));
			}
			adjusted[i] = Double.isNaN(p) ? p : min;
		}
		for (int i = 0; i < m; i++) {
			setAdjusted.accept(Pair.create(sorted.get(i).getSecond(), adjusted[i]));
		}
	}
}
