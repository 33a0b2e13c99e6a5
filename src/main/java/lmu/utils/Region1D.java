package lmu.utils;

/**
 * An interval [x1,x2) on a line with an optional attached object. The end is exclusive, so the
 * length is x2-x1. Equality is by x1 and x2 only; the object is not compared.
 */
public class Region1D<A> {
	protected int x1;
	protected int x2;
	protected A object;

	public Region1D(int x1, int x2) {
		this(x1, x2, null);
	}

	public Region1D(int x1, int x2, A object) {
		this.x1 = x1;
		this.x2 = x2;
		this.object = object;
	}

	public int getX1() {
		return x1;
	}

	public int getX2() {
		return x2;
	}

	public int getLength() {
		return x2 - x1;
	}

	public A getObject() {
		return object;
	}

	public void setObject(A object) {
		this.object = object;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass())
			return false;
		Region1D<?> r = (Region1D<?>) o;
		return r.x1 == x1 && r.x2 == x2;
	}

	@Override
	public int hashCode() {
		return 31 * x1 + x2;
	}

	@Override
	public String toString() {
		return x1 + "-" + x2;
	}
}
