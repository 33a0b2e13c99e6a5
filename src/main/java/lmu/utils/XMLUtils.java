package lmu.utils;

import java.io.File;
import java.util.Vector;

import org.jdom2.Element;

/**
 * Reading of settings from jdom2 elements.
 */
public class XMLUtils {
	/** the attribute's value, or def when it is missing; a missing required attribute throws */
	public static String getAttrib(Element e, String name, String def, boolean required) {
		String v = e.getAttributeValue(name);
		if (v != null)
			return v;
		if (required)
			throw new FRuntimeException("missing attribute %s in element %s", name, e.getName());
		return def;
	}

	public static int getIntAttrib(Element e, String name, Integer def, boolean required) {
		String v = getAttrib(e, name, null, required);
		if (v == null && def == null)
			throw new FRuntimeException("missing attribute %s in element %s", name, e.getName());
		return v == null ? def : Integer.parseInt(v.trim());
	}

	/** the path the element's text names, or null for a missing element */
	public static File readPath(Element e) {
		return e == null ? null : new File(e.getTextTrim());
	}

	public static Vector<Element> getChildren(Element e, String name) {
		return new Vector<>(e.getChildren(name));
	}
}
