package genome.reads.readcount;

import java.util.HashMap;

import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;

/**
 * A gene's counts per sample, each under mapper, count type and downsample type.
 */
public class GeneCountInfo {
	HashMap<String,SampleCount> sample2count=new HashMap<>();

	public static class SampleCount {
		HashMap<String,Double> counts=new HashMap<>();

		/** 0 when not counted */
		public double getCount(String mapper, CountType ct, DSTYPE ds)
		{
			return counts.getOrDefault(mapper+"."+ct+"."+ds, 0.0);
		}
	}

	/** an empty count for a sample without counts */
	public SampleCount getSampleCount(String sample)
	{
		return sample2count.getOrDefault(sample, new SampleCount());
	}

	void add(String sample, String mapper, CountType ct, DSTYPE ds, double count)
	{
		sample2count.computeIfAbsent(sample, _s -> new SampleCount()).counts.put(mapper+"."+ct+"."+ds, count);
	}
}
