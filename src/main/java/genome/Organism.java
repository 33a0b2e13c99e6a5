/*
 * Holds an organism's name and symbol, plus an optional GTF file whose Annotation is built once,
 * on the first request.
 */
package genome;

public class Organism {
	String name;
	String symbol;

	public Organism(String name, String symbol) {
		this.name = name;
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	public String getName() {
		return name;
	}

	java.io.File gtf;
	Annotation annot = null;

	public Organism(String name, String symbol, java.io.File gtf) {
		this(name, symbol);
		this.gtf = gtf;
	}

	/** the genes of the organism's GTF, read on first use */
	public synchronized Annotation getAnnot() {
		// Being synchronized, concurrent first calls build only one Annotation.
		if(annot == null) annot = new Annotation(this, gtf);
		return annot;
	}
}
