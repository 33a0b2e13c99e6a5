package empiRe;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.UPair;

/** how wide a set of log2 fold changes spreads */
public class FCWidthInfo {
	/** (lower, upper) quartile of the fold changes, widened to take in 0 */
	public UPair<Double> boundary;
	/** cumulative[i]: number of fold changes with |fc| <= i/20; the last entry is the total */
	public long[] cumulative;

	/** fcs must not be empty */
	FCWidthInfo(Vector<Double> fcs) {
		NumUtils.BasicNumberInfo<Double> info = NumUtils.getNumInfo(fcs);
		boundary = UPair.createU(Math.min(0, info.quantiles.get(1)), Math.max(0, info.quantiles.get(3)));
		int maxBin = (int) Math.ceil(Math.max(Math.abs(info.min), Math.abs(info.max)) * 20);
		cumulative = new long[maxBin + 1];
		for (double fc : fcs) {
			cumulative[(int) Math.ceil(Math.abs(fc) * 20)]++;
		}
		for (int i = 1; i < cumulative.length; i++) {
			cumulative[i] += cumulative[i - 1];
		}
	}
}
