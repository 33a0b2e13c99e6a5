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
}
