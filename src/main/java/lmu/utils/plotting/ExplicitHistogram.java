/*
 * Bars of given heights: the inherited getData stores positions in v.x and heights in v.y.
 * getYValues adds 0 so that the y range reaches the baseline, and getPlot draws thick vertical
 * lines from 0 with butt ends (lend=1), which look like bars.
 */
package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot.RPlotConfiguration;

/**
 * Bars of given heights at given positions.
 */
public class ExplicitHistogram extends PlotElement {

	ExplicitHistogram(String title, RPlotConfiguration config, Vector<Double> x, Vector<Double> y) {
		super(title, config);
		this.x = x;
		this.y = y;
	}

	/** bins: (position, height) */
	public static ExplicitHistogram create(String title, RPlotConfiguration config, Vector<Pair<Double, Double>> bins) {
		// Splits the pairs into two vectors in the same order, so position i goes with height i.
		return new ExplicitHistogram(title, config, ObjectGetter.map(bins, (Pair<Double, Double> p) -> p.getFirst()), ObjectGetter.map(bins,
				(Pair<Double, Double> p) -> p.getSecond()));
	}

	@Override
	public String getYValues(String v) {
		return f("c(0, %s.y)", v);
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("lines(%s.x, %s.y, type=\"h\", lwd=6, lend=1, col=%s)", v, v, col(color));
	}

	@Override
	public Vector<String[]> getLegend() {
		return legend(title, color, "NA", "15");
	}
}
