package genome.reads.readcount;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;

import empiRe.Measurement;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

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

	Vector<SummaryReader.SummaryInfo> samples;
	/** per sample: gene to count */
	Vector<HashMap<String,Double>> counts=new Vector<>();

	/** reads the samples' gene counts; outdir is the folder of the pages that link the heat maps */
	public SampleClusterHeatmap(Vector<SummaryReader.SummaryInfo> samples, File outdir)
	{
		this.samples=samples;
		for (SummaryReader.SummaryInfo si:samples) {
			HashMap<String,Double> g2c=new HashMap<>();
			ObjectGetter.apply(FileUtils.getHrIterator(si.counts, FileUtils.getHeaderedReader("\t").add("id").add("count")),
				_hr -> g2c.put(_hr.getString("id"), _hr.getDbl("count")));
			counts.add(g2c);
		}
	}

	double log2count(int sample, String gene)
	{
		return NumUtils.logN(1.0+counts.get(sample).getOrDefault(gene, 0.0), 2.0);
	}

	/** dir/sample_heatmap.png: the samples' correlations of log2(1 + count) over the genes */
	public File writeHeatMap(File dir, HashSet<String> genes)
	{
		PlotCreator.HeatMapBuilder<Double> hm=PlotCreator.getHeatMapBuilder(0.0);
		for (int i=0;i<samples.size();i++)
			for (int j=i;j<samples.size();j++) {
				int I=i, J=j;
				double c=NumUtils.corr(ObjectGetter.map(genes, _g -> UPair.createU(log2count(I, _g), log2count(J, _g))), 2, false);
				hm.addValue(samples.get(i).getLabel(), samples.get(j).getLabel(), Double.isNaN(c)?0.0:c, true);
			}
		File of=new File(dir, "sample_heatmap.png");
		ImageUtils.saveImage(hm.getImage(), of);
		return of;
	}

	/** dir/gene_heatmap.png: log2(1 + count) of each gene (row) in each sample (column) */
	public File writeGeneHeatMap(File dir, HashSet<String> genes)
	{
		PlotCreator.HeatMapBuilder<Double> hm=PlotCreator.getHeatMapBuilder(0.0);
		for (String g:genes)
			for (int i=0;i<samples.size();i++) hm.addValue(g, samples.get(i).getLabel(), log2count(i, g));
		File of=new File(dir, "gene_heatmap.png");
		ImageUtils.saveImage(hm.getImage(), of);
		return of;
	}
}
