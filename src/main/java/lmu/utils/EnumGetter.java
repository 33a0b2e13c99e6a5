package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Global lookup from a name to an enum constant; the constants register themselves.
 */
public class EnumGetter {
	static HashMap<String,Object> name2const = new HashMap<String,Object>();

	public static synchronized void add(String name, Object constant) {
		name2const.put(name, constant);
	}
	/** null when the name is unknown */
	public static synchronized Object get(String name) {
		return name2const.get(name);
	}
	public static synchronized Collection<String> getLookups() {
		return new TreeSet<String>(name2const.keySet());
	}
}
