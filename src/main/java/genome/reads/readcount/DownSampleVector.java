package genome.reads.readcount;

/** per sample the reads, the distinct fragments and the downsampled reads of one feature */
public class DownSampleVector {
	public double[] reads;
	public double[] frags;
	public double[] downsampled;

	public DownSampleVector(int nsamples) {
		reads = new double[nsamples];
		frags = new double[nsamples];
		downsampled = new double[nsamples];
	}
}
