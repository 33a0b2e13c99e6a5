/*
 * Turns a result directory's path below basedir into its condition pair and read-count setting,
 * keeping the directory itself for getOutDir.
 */
package genome.reads.readcount;

import java.io.File;
import java.util.Vector;

import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * One differential-expression result directory, found at
 * basedir/C1_VS_C2/MAPPER/COUNTER_COUNTTYPE_DSTYPE (e.g. A_VS_B/STAR/OWN_GENE_READ), holding the
 * methods' *.out files.
 */
public class CondPairDiffExp {
	public UPair<String> condpair;
	public ReadCountSetting setting;
	/** the directory relative to basedir when parsed with relative=true (links from pages in basedir), else null */
	public String relativePath;
	File outdir;

	public File getOutDir()
	{
		return outdir;
	}

	public static CondPairDiffExp parseFromPath(File dir, File basedir)
	{
		return parseFromPath(dir, basedir, false);
	}

	public static CondPairDiffExp parseFromPath(File dir, File basedir, boolean relative)
	{
		String rel=FileUtils.getRelativePath(basedir, dir);
		// Empty and "." parts are dropped, so a path given as ./A_VS_B/STAR/OWN_GENE_READ still
		// yields three parts.
		Vector<String> sp=ObjectGetter.filter(rel.split(File.separator), _s -> _s.length()>0&&!_s.equals("."));
		String[] cp=sp.size()==3?sp.get(0).split("_VS_"):new String[0];
		String[] st=sp.size()==3?sp.get(2).split("_"):new String[0];
		// Throws unless there are exactly three parts, the first holding one _VS_ and the last two
		// underscores; A_VS_B_VS_C yields three pieces and fails.
		if (cp.length!=2||st.length!=3)
			throw new FRuntimeException("%s is not C1_VS_C2/MAPPER/COUNTER_COUNTTYPE_DSTYPE below %s", rel, basedir);
		CondPairDiffExp rv=new CondPairDiffExp();
		rv.condpair=UPair.createU(cp[0], cp[1]);
		// The get methods upper-case their input, so own_gene_read parses too; an unknown name
		// throws from valueOf.
		rv.setting=new ReadCountSetting(sp.get(1), COUNTER.get(st[0]), CountType.get(st[1]), DSTYPE.get(st[2]));
		rv.outdir=dir;
		if (relative) rv.relativePath=rel;
		return rv;
	}

	@Override
	public String toString()
	{
		return condpair+" "+setting+" "+outdir;
	}
}
