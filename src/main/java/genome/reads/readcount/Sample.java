package genome.reads.readcount;

import java.io.File;

/** one row of the sample table: a name, its BAM file and its strandedness */
public class Sample {
	String name;
	File bam;
	/** null: unstranded, true: the first read lies on the transcript's strand */
	Boolean fr_sense;

	Sample(String name, File bam, Boolean fr_sense) {
		this.name = name;
		this.bam = bam;
		this.fr_sense = fr_sense;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
