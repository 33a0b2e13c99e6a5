package lmu.utils;

/**
 * A pair of two values of the same type.
 */
public class UPair<A> extends Pair<A,A> {
	public UPair(A first, A second) { super(first, second); }
	public static <A> UPair<A> createU(A first, A second) { return new UPair<A>(first, second); }
	public static <A> UPair<A> swapU(UPair<A> p) { return new UPair<A>(p.second, p.first); }
	/** the first value for true, else the second */
	public A get(boolean first) { return first ? this.first : second; }
}
