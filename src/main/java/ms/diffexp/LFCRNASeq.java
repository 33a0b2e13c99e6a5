package ms.diffexp;

import java.io.File;
import java.util.Vector;

import empiRe.Measurement;

public class LFCRNASeq {
	/**
	 * The raw counts a differential-expression run started from: dir/counts.tsv, laid out like
	 * Measurement.write (id, is_true, c1.rep1.., c2.rep1..).
	 */
	public static class InData {
		public Vector<Measurement> genes;

		public InData(File dir)
		{
			genes=Measurement.read(new File(dir, "counts.tsv"));
		}
	}
}
