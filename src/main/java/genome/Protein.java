package genome;

import java.util.Collections;
import java.util.Vector;

import lmu.utils.RegionVector;

/**
 * The coding part of a transcript; its coding exons are given by genomic coordinates (abs_start,
 * abs_end) and get their local ones in init.
 */
public class Protein {
	public String id;
	public Transcript parentTranscript;
	public Vector<CodingExon> coding_exons = new Vector<CodingExon>();

	public Protein(String id, Transcript parentTranscript) {
		this.id = id;
		this.parentTranscript = parentTranscript;
	}

	/**
	 * sets the local coordinates of the coding exons from the gene's current start and end and
	 * orders them by local start
	 */
	public void init() {
		Gene g = parentTranscript.parentGene;
		for (CodingExon ce : coding_exons)
			g.convertGlobalToLocalPosition(ce, ce.abs_start, ce.abs_end);
		Collections.sort(coding_exons);
	}

	public int getNumExons() {
		return coding_exons.size();
	}

	public int getCDSLength() {
		int l = 0;
		for (CodingExon ce : coding_exons)
			l += ce.abs_end - ce.abs_start + 1;
		return l;
	}

	public RegionVector<Protein> getCodingRegionVector(boolean global) {
		return Transcript.toRegionVector(coding_exons, global, this);
	}

	@Override
	public String toString() {
		return id;
	}
}
