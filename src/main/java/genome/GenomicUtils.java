package genome;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;

public class GenomicUtils {
	static final String BASES = "TCAG";
	/**
	 * the standard genetic code, codons ordered by BASES at first, second and third position; X is
	 * a stop
	 */
	static final String CODE = "FFLLSSSSYYXXCCXWLLLLPPPPHHQQRRRRIIIMTTTTNNKKSSRRVVVVAAAADDEEGGGG";

	public static char getStrand(boolean strand) {
		return strand ? '+' : '-';
	}

	public static String reverseComplement(String dna) {
		StringBuilder sb = new StringBuilder(dna.length());
		for (int i = dna.length() - 1; i >= 0; i--) {
			char c = dna.charAt(i);
			int k = "ACGTacgt".indexOf(c);
			sb.append(k < 0 ? c : "TGCAtgca".charAt(k));
		}
		return sb.toString();
	}

	/**
	 * The bases of the regions joined; with transcriptOrientation a minus strand sequence is
	 * reverse complemented, so it reads 5' to 3'.
	 */
	public static String getSplicedSeq(String chr, boolean strand, RegionVector rv, GenomeSequenceExtractor gex, boolean transcriptOrientation) {
		StringBuilder sb = new StringBuilder();
		for (Region1D r : rv.getRegions())
			sb.append(gex.getSequence(chr, r.getX1(), r.getX2()));
		return strand || !transcriptOrientation ? sb.toString() : reverseComplement(sb.toString());
	}

	/**
	 * one amino acid per complete codon; a stop codon or a codon with other bases than ACGT gives X
	 */
	public static String translate(String dna) {
		StringBuilder sb = new StringBuilder(dna.length() / 3);
		for (int i = 0; i + 3 <= dna.length(); i += 3) {
			int k = 0;
			for (int j = i; j < i + 3 && k >= 0; j++) {
				int b = BASES.indexOf(Character.toUpperCase(dna.charAt(j)));
				k = b < 0 ? -1 : k * 4 + b;
			}
			sb.append(k < 0 ? 'X' : CODE.charAt(k));
		}
		return sb.toString();
	}
}
