package genome.reads.readcount;

/**
 * The kinds a count setting is made of: who counted, what was counted, and whether reads or
 * fragments were (down)sampled. get takes the name as toString writes it, in any case.
 */
public class DownSampleType {
	public enum COUNTER {
		OWN, FEATURECOUNTS;
		public static COUNTER get(String s) { return valueOf(s.toUpperCase()); }
	}

	public enum CountType {
		GENE, TRANSCRIPTOME, INTRON;
		public static CountType get(String s) { return valueOf(s.toUpperCase()); }
	}

	public enum DSTYPE {
		READ, FRAGMENT;
		public static DSTYPE get(String s) { return valueOf(s.toUpperCase()); }
	}
}
