package empiRe;

import java.util.Vector;

/** the differential result of one parent (e.g. a protein) from its children (e.g. peptides) */
public class EntryDiffInfo {
	public Measurement mes;
	/** log2 fold change: the median of the children's median fold changes */
	public double FC;
	/** Stouffer combination of the children's z-scores, and its two-sided p-value */
	public double zscore;
	public double pval;
	/** Benjamini-Hochberg over all parents of the test */
	public double fdr;
	/** one per child that has values in both conditions */
	public Vector<SubEntryDiffInfo> sub;

	public double getFC() {
		return FC;
	}
}
