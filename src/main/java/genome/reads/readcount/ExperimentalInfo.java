package genome.reads.readcount;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;
import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;

/**
 * The (downsampled) counts of one experiment. dsdir holds one table per mapper and count type,
 * MAPPER.COUNTTYPE.tsv (e.g. STAR.GENE.tsv), with a geneid column and per sample the columns
 * SAMPLE.reads (READ) and SAMPLE.frags (FRAGMENT), as CombineDownSampleFiles writes them; TOTAL
 * rows are skipped. condmap lines are sample TAB condition; only conditions named in the
 * condpairs lines (condition1 TAB condition2) are kept.
 */
public class ExperimentalInfo {
	File dsdir;
	public HashMap<String,Vector<String>> cond2repl=new HashMap<>();
	public HashMap<String,GeneCountInfo> id2count=new HashMap<>();

	public ExperimentalInfo(File dsdir, File condmap, File condpairs)
	{
		this.dsdir=dsdir;
		HashSet<String> conds=new HashSet<>();
		ObjectGetter.apply(FileUtils.getFieldSets(condpairs, "\t"), _sp -> { conds.add(_sp[0]); conds.add(_sp[1]); });
		ObjectGetter.filter_and_apply(FileUtils.getFieldSets(condmap, "\t"), _sp -> conds.contains(_sp[1]),
			_sp -> MapBuilder.updateV(cond2repl, _sp[1], _sp[0]));
	}

	public void readDS()
	{
		Vector<String> samples=new Vector<>();
		ObjectGetter.apply(cond2repl.values(), _v -> samples.addAll(_v));
		for (File f:dsdir.listFiles()) {
			String[] sp=f.getName().split("\\.");
			if (sp.length!=3||!sp[2].equals("tsv")) continue;
			String mapper=sp[0];
			CountType ct=CountType.get(sp[1]);
			DataTable dt=DataTable.readFile(f, "\t");
			HashSet<String> cols=ObjectGetter.toSet(dt.header.getHeaderNames());
			for (ObjectGetter og:(Vector<ObjectGetter>)dt.data) {
				String id=og.getString("geneid");
				if (id.equals("TOTAL")) continue;
				GeneCountInfo gci=id2count.computeIfAbsent(id, _id -> new GeneCountInfo());
				for (String s:samples) {
					if (cols.contains(s+".reads")) gci.add(s, mapper, ct, DSTYPE.READ, og.getDouble(s+".reads"));
					if (cols.contains(s+".frags")) gci.add(s, mapper, ct, DSTYPE.FRAGMENT, og.getDouble(s+".frags"));
				}
			}
		}
	}

	public GeneCountInfo getGeneInfo(String id)
	{
		return id2count.get(id);
	}
}
