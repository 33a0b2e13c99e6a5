package lmu.utils;

import java.util.HashMap;

/**
 * Converters from text to Integer, Long, Float, Double, Boolean or String. Numbers may carry a
 * decimal comma ("3,5"), "inf"/"-inf" in any case, and "NA" or "" give null.
 */
public class SimpleTypeConverter {
	static HashMap<String,Class<?>> name2class = new HashMap<String,Class<?>>();
	static {
		name2class.put("int", Integer.class);
		name2class.put("long", Long.class);
		name2class.put("float", Float.class);
		name2class.put("double", Double.class);
		name2class.put("boolean", Boolean.class);
		name2class.put("string", String.class);
	}

	public static Double toDouble(String s) {
		s = s.trim();
		if(s.length() == 0 || s.equals("NA")) return null;
		String l = s.toLowerCase();
		if(l.equals("inf") || l.equals("+inf")) return Double.POSITIVE_INFINITY;
		if(l.equals("-inf")) return Double.NEGATIVE_INFINITY;
		return Double.parseDouble(s.replace(',', '.'));
	}

	static Object convert(Class<?> cls, String s) {
		if(s == null || cls == String.class) return s;
		if(cls == Boolean.class) return Boolean.parseBoolean(s.trim());
		Double d = toDouble(s);
		if(d == null || cls == Double.class) return d;
		if(cls == Float.class) return d.floatValue();
		if(cls == Integer.class) return Integer.parseInt(s.trim());
		if(cls == Long.class) return Long.parseLong(s.trim());
		throw new FRuntimeException("no string converter for %s", cls);
	}

	/**
	 * @param null_on_error text that does not parse gives null instead of a NumberFormatException
	 */
	@SuppressWarnings("unchecked")
	public static <A> StringConverter<A> getConverter(Class<A> cls, boolean null_on_error) {
		if(!name2class.containsValue(cls)) throw new FRuntimeException("no string converter for %s", cls);
		return s -> {
			try {
				return (A)convert(cls, s);
			} catch(NumberFormatException e) {
				if(null_on_error) return null;
				throw e;
			}
		};
	}
	/** by type name: int, long, float, double, boolean or string */
	public static StringConverter getConverter(String type_name, boolean null_on_error) {
		Class<?> cls = name2class.get(type_name.toLowerCase());
		if(cls == null) throw new FRuntimeException("unknown type: %s known: %s", type_name, name2class.keySet());
		return getConverter(cls, null_on_error);
	}
}
