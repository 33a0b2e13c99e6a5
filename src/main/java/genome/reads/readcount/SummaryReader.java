package genome.reads.readcount;

import java.io.File;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;

/**
 * Reads the overview of the mapped samples: a table with the header sample, condition, mapper,
 * counts, where counts is a table (header id, count) of the sample's gene counts by that mapper.
 */
public class SummaryReader {
	public static class SummaryInfo {
		public String sample, condition, mapper;
		public File counts;

		public String getLabel()
		{
			return condition+"."+mapper+"."+sample;
		}
	}

	/** relative count paths are resolved against basedir, or the table's folder if null */
	public static Vector<SummaryInfo> readSummaryInfos(File basedir, File f)
	{
		File base=basedir!=null?basedir:f.getAbsoluteFile().getParentFile();
		return ObjectGetter.toVector(FileUtils.getConvertedHrIterator(f, FileUtils.getHeaderedReader("\t").add("sample").add("condition")
			.add("mapper").add("counts"), false, _hr -> {
				SummaryInfo si=new SummaryInfo();
				si.sample=_hr.getString("sample");
				si.condition=_hr.getString("condition");
				si.mapper=_hr.getString("mapper");
				si.counts=new File(_hr.getString("counts"));
				if (!si.counts.isAbsolute()) si.counts=new File(base, si.counts.getPath());
				return si;
			}));
	}
}
