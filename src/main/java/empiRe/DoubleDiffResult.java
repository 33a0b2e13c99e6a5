package empiRe;

/** whether two sets of children of one parent change differently between the conditions */
public class DoubleDiffResult {
	/** median over all pairs (child of set 1, child of set 2) of the difference of their log2 fold changes */
	public double medianFCFC;
	public double pval;
}
