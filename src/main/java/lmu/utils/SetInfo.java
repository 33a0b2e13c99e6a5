package lmu.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Compares two sets; the static helpers return new collections and leave their arguments alone.
 */
public class SetInfo<A> {
	/** elements only in set 1 / only in set 2, at most max_listed of each */
	public HashSet<A> exl_set1;
	public HashSet<A> exl_set2;

	public SetInfo(Set<A> s1, Set<A> s2, int max_listed) {
		exl_set1 = limit(minus(s1, s2), max_listed);
		exl_set2 = limit(minus(s2, s1), max_listed);
	}
	static <A> HashSet<A> limit(HashSet<A> s, int max) {
		HashSet<A> ret = new HashSet<A>();
		for(A a : s) {
			if(ret.size() >= max) break;
			ret.add(a);
		}
		return ret;
	}
	/** the elements of a that are in b, in a's order */
	public static <A> Vector<A> intersect(Vector<A> a, Vector<A> b) {
		HashSet<A> bs = new HashSet<A>(b);
		return ObjectGetter.filter(a, bs::contains);
	}
	public static <A> HashSet<A> intersect(Collection<A> a, Collection<A> b) {
		HashSet<A> ret = new HashSet<A>(a);
		ret.retainAll(b);
		return ret;
	}
	public static <A> HashSet<A> minus(Collection<A> a, Collection<A> b) {
		HashSet<A> ret = new HashSet<A>(a);
		ret.removeAll(b);
		return ret;
	}
	public static <A> int getIntersectionSize(Collection<A> a, Collection<A> b) { return intersect(a, b).size(); }
	public static <A> HashSet<A> union(Collection<A> a, Collection<A> b) {
		HashSet<A> ret = new HashSet<A>(a);
		ret.addAll(b);
		return ret;
	}
	public SetInfo(Set<A> s1, Set<A> s2) { this(s1, s2, Integer.MAX_VALUE); }
	public int getNumOnlyInSet1() { return exl_set1.size(); }
	public int getNumOnlyInSet2() { return exl_set2.size(); }
	@SafeVarargs
	public static <A> HashSet<A> union(Collection<A>... cs) { return union(Arrays.asList(cs)); }
	/** the elements in every set; empty for no sets */
	public static <A> HashSet<A> intersect(Collection<? extends Collection<A>> sets) {
		HashSet<A> ret = sets.isEmpty() ? new HashSet<A>() : new HashSet<A>(sets.iterator().next());
		for(Collection<A> c : sets) ret.retainAll(c);
		return ret;
	}
	public static <A> HashSet<A> union(Collection<? extends Collection<A>> sets) {
		HashSet<A> ret = new HashSet<A>();
		for(Collection<A> s : sets) ret.addAll(s);
		return ret;
	}
}
