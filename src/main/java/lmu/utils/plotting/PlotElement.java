package lmu.utils.plotting;

import java.awt.Color;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Rsession;

/**
 * One layer of a plot. It registers itself in the configuration it is made with, and Rplot draws
 * the registered layers in that order. The R code of a layer keeps its data in variables whose
 * names start with the prefix Rplot hands over (v.x and v.y for x and y values).
 */
public abstract class PlotElement {

	protected String title;
	protected Color color = Color.black;
	protected Vector<Double> x, y;

	protected PlotElement(String title, PlotConfiguration config) {
		this.title = title;
		config.add(this);
	}

	public void setColor(Color c) {
		color = c;
	}

	/** R code that stores the data */
	public String getData(String v) {
		return x == null ? "" : v + ".x<-" + num(x) + ";\n" + v + ".y<-" + num(y);
	}

	/** R expression of the x values the axis range must cover; null for none */
	public String getXValues(String v) {
		return x == null ? null : v + ".x";
	}

	public String getYValues(String v) {
		return y == null ? null : v + ".y";
	}

	/**
	 * R code that draws the element into the open plot. An element that draws its own frame gets
	 * the frame's arguments (title, labels, ...) and whether it should draw axes.
	 */
	public abstract String getPlot(String v, String frame, boolean axes);

	/** bar and box plots draw the frame themselves */
	public boolean drawsFrame() {
		return false;
	}

	/** the colours of its parts in order; an explicit legend takes its keys from these */
	public Vector<Color> getColors() {
		return ObjectGetter.toVector(color);
	}

	/** legend entries: label, R colour, lty and pch */
	public Vector<String[]> getLegend() {
		return legend(title, color, "1", "NA");
	}

	static Vector<String[]> legend(String label, Color c, String lty, String pch) {
		Vector<String[]> v = new Vector<String[]>();
		v.add(new String[] { label, col(c), lty, pch });
		return v;
	}

	public static String col(Color c) {
		return c == null ? "NA" : f("\"#%02x%02x%02x%s\"", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() < 255 ? f("%02x", c.getAlpha()) : "");
	}

	/** an R vector; infinite values become Inf and -Inf, null becomes NA */
	public static String num(Collection<? extends Number> v) {
		return Rsession.c(ObjectGetter.map(v, (Number n) -> n != null && Double.isInfinite(n.doubleValue()) ? (n.doubleValue() > 0 ? "Inf" : "-Inf") : (Object) n).iterator(), "%.6g");
	}

	/** an R string literal */
	public static String str(String s) {
		return Rsession.quote(s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\""));
	}

	static String f(String fmt, Object... args) {
		return String.format(Locale.ENGLISH, fmt, args);
	}
}
