package genome;

/**
 * the coding part of an exon, from a CDS annotation
 */
public class CodingExon extends Exon {
	public CodingExon(String id, int abs_start, int abs_end) {
		super(id, abs_start, abs_end);
	}
}
