package lmu.utils;

import java.awt.Color;
import java.io.File;
import java.util.List;

import org.jdom2.Element;

/**
 * reading and writing attributes of JDOM elements
 */
public class XMLUtils {
	public static String getAttrib(Element el, String name, String def, boolean required) {
		String v = el.getAttributeValue(name);
		if (v == null && required)
			throw new FRuntimeException("element %s lacks attribute %s", el.getName(), name);
		return v == null ? def : v;
	}

	/**
	 * null default: the attribute is required
	 */
	public static int getIntAttrib(Element el, String name, Integer def) {
		String v = getAttrib(el, name, null, def == null);
		return v == null ? def : Integer.parseInt(v);
	}

	public static boolean getBooleanAttrib(Element el, String name, boolean def) {
		String v = el.getAttributeValue(name);
		return v == null ? def : Boolean.parseBoolean(v);
	}

	/**
	 * writes the colour as attribute "color", ARGB in hex
	 */
	public static void writeColorAttrib(Element el, Color c) {
		el.setAttribute("color", String.format("%08x", c.getRGB()));
	}

	/**
	 * reads what writeColorAttrib wrote; prefix names the attribute prefix+"color" (null: none), a
	 * missing attribute gives null unless it is required
	 */
	public static Color getColor(Element el, String prefix, boolean required) {
		String v = getAttrib(el, (prefix == null ? "" : prefix) + "color", null, required);
		return v == null ? null : new Color((int) Long.parseLong(v, 16), true);
	}

	public static List<Element> getChildren(Element el, String name) {
		return el.getChildren(name);
	}

	/** a missing attribute throws when it is required or has no default */
	public static int getIntAttrib(Element el, String name, Integer def, boolean required) {
		return getIntAttrib(el, name, required ? null : def);
	}

	/** the path the element's text names, or null for a missing element */
	public static File readPath(Element el) {
		return el == null ? null : new File(el.getTextTrim());
	}
}
