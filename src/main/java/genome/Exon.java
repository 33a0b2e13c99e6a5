package genome;

/**
 * An exon: abs_start/abs_end are genomic, start/end local to its gene (see
 * Gene.convertGlobalToLocalPosition); both inclusive. Ordered by the local start.
 */
public class Exon implements Comparable<Exon> {
	public String id;
	public int abs_start, abs_end;
	public int start, end;
	public int length;

	public Exon(String id, int abs_start, int abs_end) {
		this.id = id;
		this.abs_start = abs_start;
		this.abs_end = abs_end;
		this.length = abs_end - abs_start + 1;
	}

	@Override
	public int compareTo(Exon o) {
		return Integer.compare(start, o.start);
	}

	@Override
	public String toString() {
		return String.format("%s %d-%d (local %d-%d)", id, abs_start, abs_end, start, end);
	}
}
