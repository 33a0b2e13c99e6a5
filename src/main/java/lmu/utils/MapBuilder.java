package lmu.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Helpers that update maps of counts and collections in place.
 */
public class MapBuilder {
	/** adds n to the count of key */
	public static <K> void update(Map<K,Integer> map, K key, int n) {
		map.merge(key, n, Integer::sum);
	}
	/** adds value to the set of key, creating the set if absent */
	public static <K,V> void update(Map<K,HashSet<V>> map, K key, V value) {
		map.computeIfAbsent(key, k -> new HashSet<V>()).add(value);
	}
	/** the same with a sorted set */
	public static <K,V> void updateTS(Map<K,TreeSet<V>> map, K key, V value) {
		map.computeIfAbsent(key, k -> new TreeSet<V>()).add(value);
	}
	/** adds 1 to the count of key */
	public static <K> void update(Map<K,Integer> map, K key) { update(map, key, 1); }
	/** appends value to the vector of key */
	public static <K,V> void updateV(Map<K,Vector<V>> map, K key, V value) {
		map.computeIfAbsent(key, k -> new Vector<V>()).add(value);
	}
	/** puts value under key1 and key2; the inner map is created when absent */
	public static <K1,K2,V> void updateM(Map<K1,HashMap<K2,V>> map, K1 key1, K2 key2, V value) {
		map.computeIfAbsent(key1, k -> new HashMap<K2,V>()).put(key2, value);
	}
	/** appends value to the vector at key1, key2, made where absent */
	public static <K1,K2,V> void updateMMV(Map<K1,HashMap<K2,Vector<V>>> map, K1 key1, K2 key2, V value) {
		updateV(map.computeIfAbsent(key1, k -> new HashMap<K2,Vector<V>>()), key2, value);
	}
}
