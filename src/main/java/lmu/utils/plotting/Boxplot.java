/*
 * Boxes from summaries passed to R's bxp: the constructor flattens every box's numbers into one
 * list, getData folds that list into a matrix of five rows so that each column is one box, and
 * getPlot hands the matrix to bxp with a count of 1 per box. For example, two boxes give ten
 * numbers and a 5 by 2 matrix.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.StringUtils;

/**
 * Boxes drawn from given five-number summaries (minimum, lower quartile, median, upper quartile,
 * maximum) at x = 1, 2, ... It draws the plot frame itself.
 */
public class Boxplot extends PlotElement {

	Vector<Double> at;
	Vector<String> names;
	Vector<Double> stats = new Vector<Double>();
	Vector<Color> colors = null;
	/**
	 * Turned off by setAxes; getPlot draws axes only when this flag and the caller's request are
	 * both true.
	 */
	boolean axes = true;

	/** at: the x positions, null for 1, 2, ... */
	public Boxplot(String title, RPlotConfiguration config, Vector<Double> at, Vector<String> names, Vector<? extends Number>[] data) {
		super(title, config);
		this.at = at;
		this.names = names;
		// Each box must hold exactly five numbers, in summary order; a box of four would shift
		// every later box by one row in the matrix.
		for (Vector<? extends Number> box : data)
			stats.addAll(ObjectGetter.convert(box));
	}

	public void setColors(Vector<Color> c) {
		colors = c;
	}

	public void setAxes(boolean b) {
		axes = b;
	}

	/** the default bottom margin times factor */
	public void autoAdjustBottomMargin(RPlotConfiguration config, double factor) {
		// 5.1 is R's default bottom margin in lines, so a factor of 2 gives 10.2.
		config.setBottomMargin(5.1 * factor);
	}

	@Override
	public boolean drawsFrame() {
		return true;
	}

	@Override
	public String getData(String v) {
		return f("%s.s<-matrix(%s, nrow=5)", v, num(stats));
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("bxp(list(stats=%s.s, n=rep(1, ncol(%s.s)), names=%s), axes=%s%s%s%s)", v, v, Barplot.strings(names), axes && this.axes ? "TRUE" : "FALSE",
				at == null ? "" : ", at=" + num(at), colors == null ? "" : ", boxfill=c(" + StringUtils.joinObjects(", ", ObjectGetter.map(colors, PlotElement::col)) + ")",
				frame == null ? "" : ", " + frame);
	}

	@Override
	public Vector<Color> getColors() {
		// Empty, not the element colour, when no box colours were set.
		return colors == null ? new Vector<Color>() : colors;
	}

	@Override
	public Vector<String[]> getLegend() {
		return legend(title, color, "NA", "15");
	}
}
