package lmu.utils;

import java.util.Vector;
import java.util.Map;

/**
 * Helpers that update maps of counts and collections in place.
 */
public class MapBuilder {
	/** adds n to the count of key */
	public static <K> void update(Map<K,Integer> map, K key, int n) {
		map.merge(key, n, Integer::sum);
	}
	public static <K> void update(Map<K,Integer> map, K key) {
		update(map, key, 1);
	}
	/** appends value to the list of key */
	public static <K,V> void updateV(Map<K,Vector<V>> map, K key, V value) {
		map.computeIfAbsent(key, k -> new Vector<V>()).add(value);
	}
}
