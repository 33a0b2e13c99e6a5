package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.ObjectGetter;

/**
 * A histogram of the values, binned by R's hist.
 */
public class BinnedHistogram extends PlotElement {

	Integer nbins;
	Vector<Double> values;

	/** nbins: the number of bins R aims at, null for R's default */
	public BinnedHistogram(String title, RPlotConfiguration config, Integer nbins, Vector<? extends Number> values) {
		super(title, config);
		this.nbins = nbins;
		this.values = ObjectGetter.convert(values);
	}

	@Override
	public String getData(String v) {
		return f("%s.h<-hist(%s, breaks=%s, plot=FALSE)", v, num(values), nbins == null ? "\"Sturges\"" : nbins);
	}

	@Override
	public String getXValues(String v) {
		return v + ".h$breaks";
	}

	@Override
	public String getYValues(String v) {
		return f("c(0, %s.h$counts)", v);
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("plot(%s.h, add=TRUE, border=%s, col=NA, lwd=2)", v, col(color));
	}

	@Override
	public Vector<String[]> getLegend() {
		return legend(title, color, "NA", "0");
	}
}
