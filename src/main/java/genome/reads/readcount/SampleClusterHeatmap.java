package genome.reads.readcount;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import empiRe.Measurement;
import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;

public class SampleClusterHeatmap {

	/**
	 * One sample column of a normalized count table, named condition.mapper.sample.
	 */
	public static class SampleInfo {
		String condition, mapper, sample;

		public SampleInfo(String column)
		{
			String[] sp=column.split("\\.", 3);
			if (sp.length<3) throw new IllegalArgumentException("sample column "+column+" is not condition.mapper.sample");
			condition=sp[0];
			mapper=sp[1];
			sample=sp[2];
		}
		public String getCondition() { return condition; }
		public String getMapper() { return mapper; }
		@Override
		public String toString() { return condition+"."+mapper+"."+sample; }
		@Override
		public boolean equals(Object o) { return o instanceof SampleInfo&&toString().equals(o.toString()); }
		@Override
		public int hashCode() { return Objects.hash(toString()); }
	}

	/**
	 * Reads a normalized count table: column id, then one column per sample named
	 * condition.mapper.sample. outOrdered gets the samples (of the given mappers, all if null) in
	 * column order, and each gene's first vector holds its values in that order.
	 */
	public static Collection<Measurement> readNormalized(File f, Vector<SampleInfo> outOrdered, Set<String> mappers)
	{
		DataTable dt=DataTable.readFile(f, "\t");
		Vector<String> cols=ObjectGetter.filter(dt.header.getHeaderNames(), _h -> !_h.equals("id"));
		Vector<String> used=new Vector<>();
		for (String c:cols) {
			SampleInfo si=new SampleInfo(c);
			if (mappers!=null&&!mappers.contains(si.mapper)) continue;
			outOrdered.add(si);
			used.add(c);
		}
		return ObjectGetter.map((Vector<ObjectGetter>)dt.data, _og -> new Measurement(_og.getString("id"),
			ObjectGetter.map(used, _c -> _og.getDouble(_c)), new Vector<Double>()));
	}

	/**
	 * Replicate labels rep1, rep2, .. numbered per condition in order of the sample names' first
	 * appearance, so one sample counted with several mappers keeps one label.
	 */
	public static HashMap<SampleInfo,String> buildRepName(Vector<SampleInfo> samples)
	{
		HashMap<String,HashMap<String,String>> cond2sample2rep=new HashMap<>();
		HashMap<SampleInfo,String> rv=new HashMap<>();
		for (SampleInfo si:samples) {
			HashMap<String,String> s2r=cond2sample2rep.computeIfAbsent(si.condition, _c -> new HashMap<>());
			rv.put(si, s2r.computeIfAbsent(si.sample, _s -> "rep"+(s2r.size()+1)));
		}
		return rv;
	}
}
