package genome.reads.readcount;

import java.util.Vector;

import lmu.utils.ObjectGetter;

public class DownSampleInfo {

	/**
	 * adds one fragment class: per sample its n reads to reads, 1 to frags if n > 0 and the downsampled n to downsampled
	 */
	public static void update(DownSampleVector dsv, Vector<Integer> counts, ObjectGetter.MapGetter<Integer, Double> downsampler) {
		for (int i = 0; i < counts.size(); i++) {
			int n = counts.get(i);
			if (n <= 0) continue;
			dsv.reads[i] += n;
			dsv.frags[i]++;
			dsv.downsampled[i] += downsampler.get(n);
		}
	}
}
