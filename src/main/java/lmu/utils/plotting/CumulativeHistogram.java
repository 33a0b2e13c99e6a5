package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.ObjectGetter;

/**
 * For each value x, how many values are at most x (or, with setLessThen, at least x), as counts or
 * in percent.
 */
public class CumulativeHistogram extends PlotElement {

	Integer nbins;
	Vector<Double> values;
	boolean percentage = false;
	boolean lessThen = false;

	/** nbins: evaluated at that many evenly spaced points, null for at every value */
	public CumulativeHistogram(String title, RPlotConfiguration config, Integer nbins, Vector<? extends Number> values) {
		super(title, config);
		this.nbins = nbins;
		this.values = ObjectGetter.convert(values);
	}

	public void setPercentage(boolean b) {
		percentage = b;
	}

	/** true: counts the values at least x, so the curve falls */
	public void setLessThen(boolean b) {
		lessThen = b;
	}

	@Override
	public String getData(String v) {
		return f("%s.v<-sort(%s);\n", v, num(values))
				+ (nbins == null ? f("%s.x<-unique(%s.v);\n", v, v) : f("%s.x<-seq(%s.v[1], %s.v[length(%s.v)], length.out=%d);\n", v, v, v, v, nbins))
				+ (lessThen ? f("%s.y<-length(%s.v)-findInterval(%s.x, %s.v, left.open=TRUE)", v, v, v, v) : f("%s.y<-findInterval(%s.x, %s.v)", v, v, v))
				+ (percentage ? f(";\n%s.y<-100*%s.y/length(%s.v)", v, v, v) : "");
	}

	@Override
	public String getXValues(String v) {
		return v + ".x";
	}

	@Override
	public String getYValues(String v) {
		return v + ".y";
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("lines(%s.x, %s.y, type=\"%s\", col=%s, lwd=2)", v, v, lessThen ? "S" : "s", col(color));
	}
}
