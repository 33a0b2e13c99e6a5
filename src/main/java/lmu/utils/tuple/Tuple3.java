package lmu.utils.tuple;

import java.util.Objects;

/**
 * Three values, equal by value.
 */
public class Tuple3<A,B,C> {
	A a;
	B b;
	C c;

	public Tuple3(A a, B b, C c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}
	public static <A,B,C> Tuple3<A,B,C> create(A a, B b, C c) { return new Tuple3<A,B,C>(a, b, c); }
	public A get0() { return a; }
	public B get1() { return b; }
	public C get2() { return c; }

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Tuple3)) return false;
		Tuple3<?,?,?> t = (Tuple3<?,?,?>)o;
		return Objects.equals(a, t.a) && Objects.equals(b, t.b) && Objects.equals(c, t.c);
	}
	@Override
	public int hashCode() { return Objects.hash(a, b, c); }
	@Override
	public String toString() { return "(" + a + "," + b + "," + c + ")"; }
	public A getFirst() { return a; }
	public void set2(C c) { this.c = c; }
}
