package lmu.utils;

import java.util.Map;

/**
 * Helpers that update maps of counts and collections in place.
 */
public class MapBuilder {
	/** adds n to the count of key */
	public static <K> void update(Map<K,Integer> map, K key, int n) {
		map.merge(key, n, Integer::sum);
	}
}
