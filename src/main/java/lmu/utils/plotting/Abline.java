package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;

/**
 * Straight lines across the plot, as R's abline draws them.
 */
public class Abline extends PlotElement {

	Vector<Double> h, v;
	Double a, b;

	/**
	 * The line through (x1,y1) and (x2,y2); without the first point, x2 is the intercept and y2 the
	 * slope.
	 */
	public Abline(String title, RPlotConfiguration config, Double x1, Double y1, Double x2, Double y2) {
		this(title, config, (Vector<Double>) null, null, x1 == null || y1 == null ? x2 : y1 - x1 * (y2 - y1) / (x2 - x1), x1 == null || y1 == null ? y2
				: (y2 - y1) / (x2 - x1));
	}

	/** horizontal lines at h, vertical lines at v, and the line of intercept a and slope b */
	public Abline(String title, RPlotConfiguration config, Vector<Double> h, Vector<Double> v, Double a, Double b) {
		super(title, config);
		this.h = h;
		this.v = v;
		this.a = a;
		this.b = b;
	}

	@Override
	public String getPlot(String var, String frame, boolean axes) {
		return "abline(" + (a != null && b != null ? f("a=%s, b=%s, ", a, b) : "") + (h != null ? "h=" + num(h) + ", " : "")
				+ (v != null ? "v=" + num(v) + ", " : "") + "col=" + col(color) + ", lwd=2)";
	}
}
