package lmu.utils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A table row whose values are read by column name (see ObjectGetterHeader), and the project's
 * static collection helpers. The helpers return new collections; map, filter and apply keep the
 * input order.
 */
public class ObjectGetter<A> {

	/** a mapping function; usable wherever a Function is taken */
	public interface MapGetter<A,B> extends Function<A,B> {
		B get(A a);
		default B apply(A a) { return get(a); }
	}
	/** a filter; usable wherever a Predicate is taken */
	public interface Filterer<A> extends Predicate<A> {
		boolean filter(A a);
		default boolean test(A a) { return filter(a); }
	}

	/**
	 * The column names and the rows of one table; each row keeps its values in column order.
	 */
	public static class ObjectGetterHeader<A> {
		public String[] headers;
		HashMap<String,Integer> field2idx = new HashMap<String,Integer>();
		Vector<ObjectGetter<A>> rows = new Vector<ObjectGetter<A>>();

		public void addData() { rows.add(new ObjectGetter<A>(this)); }
		public void addField(String name, int col_idx) { field2idx.put(name, col_idx); }
		public ObjectGetter<A> getData(int row) { return rows.get(row); }
		public Vector<ObjectGetter<A>> getAllData() { return rows; }
		public ReflectedObject getFieldInfo(String name) { return new ReflectedObject(name, field2idx.get(name)); }
	}

	ObjectGetterHeader<A> header;
	Vector<Object> data = new Vector<Object>();

	ObjectGetter(ObjectGetterHeader<A> header) {
		this.header = header;
	}
	public void add(Object value) { data.add(value); }
	/** the value of a column; an unknown column throws */
	public Object get(String col) {
		Integer idx = header.field2idx.get(col);
		if(idx == null) throw new FRuntimeException("unknown column: %s known: %s", col, header.field2idx.keySet());
		return data.get(idx);
	}
	/** the value as text, null stays null */
	public String getString(String col) {
		Object o = get(col);
		return o == null ? null : o.toString();
	}

	public static <A> Vector<A> cloneVector(Vector<A> v) { return new Vector<A>(v); }
	public static <B> Vector<B> mapIndex(int n, Function<Integer,? extends B> f) {
		Vector<B> ret = new Vector<B>();
		for(int i = 0; i < n; i++) ret.add(f.apply(i));
		return ret;
	}
	public static <A,B> Vector<B> map(Iterator<A> it, Function<? super A,? extends B> f) {
		Vector<B> ret = new Vector<B>();
		while(it.hasNext()) ret.add(f.apply(it.next()));
		return ret;
	}
	public static <A,B> Vector<B> map(Collection<A> c, Function<? super A,? extends B> f) { return map(c.iterator(), f); }
	/** maps, then keeps the mapped values that pass the filter */
	public static <A,B> Vector<B> map_and_filter(Collection<A> c, Function<? super A,? extends B> f, Predicate<? super B> filter) {
		return filter(map(c, f), filter);
	}
	public static <A> Vector<A> filter(Collection<A> c, Predicate<? super A> filter) {
		Vector<A> ret = new Vector<A>();
		for(A a : c) if(filter.test(a)) ret.add(a);
		return ret;
	}
	public static <A> HashSet<A> filterToSet(Collection<A> c, Predicate<? super A> filter) { return new HashSet<A>(filter(c, filter)); }
	/** a copy; null gives an empty vector */
	public static <A> Vector<A> toVector(Collection<A> c) { return c == null ? new Vector<A>() : new Vector<A>(c); }
	public static <A> Vector<A> toVector(Iterator<A> it) { return map(it, a -> a); }
	@SafeVarargs
	public static <A> Vector<A> toVector(A... arr) {
		Vector<A> ret = new Vector<A>();
		Collections.addAll(ret, arr);
		return ret;
	}
	public static <A> HashSet<A> toSet(Collection<A> c) { return new HashSet<A>(c); }
	public static <A> void addAll(Collection<A> c, Iterator<A> it) { it.forEachRemaining(c::add); }
	public static <A> void apply(Iterator<A> it, Consumer<? super A> f) { it.forEachRemaining(f); }
	public static <A> void apply(A[] arr, Consumer<? super A> f) { for(A a : arr) f.accept(a); }
	/** runs the first action if flag is set, else the second */
	public static void decide(boolean flag, Runnable if_true, Runnable if_false) {
		(flag ? if_true : if_false).run();
	}
	public static double[] toDoubleArray(Vector<Double> v) {
		return v.stream().mapToDouble(Double::doubleValue).toArray();
	}
	/** natural order; the elements must be Comparable */
	@SuppressWarnings("unchecked")
	public static <A> Vector<A> toSortedVector(Collection<A> c, boolean ascending) {
		return toSortedVector(c, (a, b) -> ((Comparable<Object>)a).compareTo(b), ascending);
	}
	public static <A> Vector<A> toSortedVector(Collection<A> c, Comparator<? super A> cmp, boolean ascending) {
		Vector<A> ret = new Vector<A>(c);
		ret.sort(ascending ? cmp : cmp.reversed());
		return ret;
	}
	/** shuffles v itself, or a copy of it */
	public static <A> Vector<A> shuffle(Vector<A> v, boolean copy) {
		Vector<A> ret = copy ? cloneVector(v) : v;
		Collections.shuffle(ret);
		return ret;
	}
	/** reverses v itself, or a copy of it */
	public static <A> Vector<A> reverse(Vector<A> v, boolean copy) {
		Vector<A> ret = copy ? cloneVector(v) : v;
		Collections.reverse(ret);
		return ret;
	}
	public static <K,V> HashMap<K,V> buildMap(Collection<K> keys, Function<? super K,? extends V> f) {
		HashMap<K,V> ret = new HashMap<K,V>();
		for(K k : keys) ret.put(k, f.apply(k));
		return ret;
	}
	/** element -> its index */
	public static <A> HashMap<A,Integer> buildIndexMap(Collection<A> c) {
		HashMap<A,Integer> ret = new HashMap<A,Integer>();
		for(A a : c) ret.put(a, ret.size());
		return ret;
	}
	/** key -> the elements with that key */
	public static <A,K> HashMap<K,HashSet<A>> buildReverseMultiMap(Collection<A> c, Function<? super A,? extends K> key) {
		HashMap<K,HashSet<A>> ret = new HashMap<K,HashSet<A>>();
		for(A a : c) ret.computeIfAbsent(key.apply(a), k -> new HashSet<A>()).add(a);
		return ret;
	}
	/** a true/false value, given as a boolean or as text */
	public boolean getBoolean(String col) {
		Object o = get(col);
		return o instanceof Boolean ? (Boolean)o : Boolean.parseBoolean(String.valueOf(o).trim());
	}
	public File getPath(String col) { return new File(getString(col)); }
	/** the first element in iteration order, null if there is none */
	public static <A> A first(Collection<A> c) { return c.isEmpty() ? null : c.iterator().next(); }
	public static Vector<Integer> toVector(int[] arr) { return mapIndex(arr.length, i -> arr[i]); }
	public static Vector<Double> toVector(double[] arr) { return mapIndex(arr.length, i -> arr[i]); }

	/** a row of values read by position, without header */
	public ObjectGetter() {
	}
	public Object get(int idx) { return data.get(idx); }
	public int getDataLength() { return data.size(); }

	public static <K,V,K2,V2> HashMap<K2,V2> transformMap(Map<K,V> m, Function<? super K,? extends K2> key_f, Function<? super V,? extends V2> value_f) {
		HashMap<K2,V2> ret = new HashMap<K2,V2>();
		for(Map.Entry<K,V> e : m.entrySet()) ret.put(key_f.apply(e.getKey()), value_f.apply(e.getValue()));
		return ret;
	}
	public static <A> void apply(Collection<? extends A> c, Consumer<? super A> f) { c.forEach(f); }
	public static <A,B> HashSet<B> mapToSet(Collection<A> c, Function<? super A,? extends B> f) { return new HashSet<B>(map(c, f)); }
	public static Vector<Double> convert(Collection<? extends Number> v) { return map(v, (Number a) -> a.doubleValue()); }
	public static <A,B> Vector<B> filter_and_map(Collection<A> c, Predicate<? super A> filter, Function<? super A,? extends B> f) {
		return map(filter(c, filter), f);
	}
	/** the pairs (v[i], v[j]) with i < j; unless unordered, also (v[j], v[i]) */
	public static <A> Vector<UPair<A>> getPairs(Vector<A> v, boolean unordered) {
		Vector<UPair<A>> ret = new Vector<UPair<A>>();
		for(int i = 0; i < v.size(); i++)
			for(int j = i + 1; j < v.size(); j++) {
				ret.add(UPair.createU(v.get(i), v.get(j)));
				if(!unordered) ret.add(UPair.createU(v.get(j), v.get(i)));
			}
		return ret;
	}
	public static <A> int filteredSize(Collection<A> c, Predicate<? super A> filter) { return filter(c, filter).size(); }
	@SafeVarargs
	public static <A> HashSet<A> toSet(A... arr) { return new HashSet<A>(toVector(arr)); }
	/** one map entry per element; a later equal key overwrites an earlier one */
	public static <A,K,V> HashMap<K,V> buildMap(Collection<A> c, Function<? super A,? extends K> key, Function<? super A,? extends V> value) {
		HashMap<K,V> ret = new HashMap<K,V>();
		for(A a : c) ret.put(key.apply(a), value.apply(a));
		return ret;
	}
	/** a vector holding v as its only element */
	public static <A> Vector<Vector<A>> toSingleVector(Vector<A> v) {
		Vector<Vector<A>> ret = new Vector<Vector<A>>();
		ret.add(v);
		return ret;
	}
	/** the first element that passes, or null */
	public static <A> A filterOne(Collection<A> c, Predicate<? super A> filter) {
		for(A a : c) if(filter.test(a)) return a;
		return null;
	}
	/** calls f with 0 .. n-1 */
	public static void applyIndex(int n, Consumer<Integer> f) { for(int i = 0; i < n; i++) f.accept(i); }
	/** the given array itself */
	@SafeVarargs
	public static <A> A[] toArray(A... arr) { return arr; }
	public static <A,B> Vector<B> map(A[] arr, Function<? super A,? extends B> f) { return map(Arrays.asList(arr), f); }
	public static <A> void filter_and_apply(Collection<A> c, Predicate<? super A> filter, Consumer<? super A> f) {
		for(A a : c) if(filter.test(a)) f.accept(a);
	}
	/** key to element; of elements with equal keys the last wins */
	public static <A,K> HashMap<K,A> buildReverseMap(Collection<A> c, Function<? super A,? extends K> key) { return buildMap(c, key, a -> a); }
	/** a sorted copy, in natural order (the elements must be Comparable) */
	public static <A> Vector<A> sort(Collection<A> c) { return toSortedVector(c, true); }
	/** a copy sorted by key, ascending; equal keys keep their order */
	public static <A,C extends Comparable<? super C>> Vector<A> sort(Collection<A> c, Function<? super A,C> key) { return sort(c, key, false); }
	/** a copy sorted by key, with reverse descending; equal keys keep their order */
	public static <A,C extends Comparable<? super C>> Vector<A> sort(Collection<A> c, Function<? super A,C> key, boolean reverse) {
		Comparator<A> cmp = Comparator.comparing(key);
		return toSortedVector(c, cmp, !reverse);
	}
	@SafeVarargs
	public static <A> Vector<A> buildVector(A... arr) { return toVector(arr); }
	public static <A,B> HashSet<B> mapToSet(A[] arr, Function<? super A,? extends B> f) { return new HashSet<B>(map(arr, f)); }
	/** key to the values of the elements with that key, in input order */
	public static <A,K,V> HashMap<K,Vector<V>> buildMultiMapV(Collection<A> c, Function<? super A,? extends K> key, Function<? super A,? extends V> value) {
		HashMap<K,Vector<V>> ret = new HashMap<K,Vector<V>>();
		for(A a : c) MapBuilder.updateV(ret, key.apply(a), value.apply(a));
		return ret;
	}
	/** the object a row of DataTable.getRow was read from */
	Object inData;
	public Object getInData() { return inData; }
	public static <A> Vector<A> filter(A[] arr, Predicate<? super A> filter) { return filter(Arrays.asList(arr), filter); }
	/** whether the row's table has the column */
	public boolean gotHeader(String col) { return header.field2idx.containsKey(col); }
	/** the value as a number, text read as by SimpleTypeConverter */
	public double getDouble(String col) {
		Object o = get(col);
		return o instanceof Number ? ((Number)o).doubleValue() : SimpleTypeConverter.toDouble(String.valueOf(o));
	}
	/** key to element; of elements with equal keys the last wins */
	public static <A,K> HashMap<K,A> buildReverseMap(Iterator<A> it, Function<? super A,? extends K> key) { return buildReverseMap(toVector(it), key); }
	/** ordered by the key's natural order */
	@SuppressWarnings("unchecked")
	public static <A,K> Vector<A> toSortedVector(Collection<A> c, Function<? super A,K> key, boolean ascending) {
		return toSortedVector(c, (a, b) -> ((Comparable<Object>)key.apply(a)).compareTo(key.apply(b)), ascending);
	}
}
