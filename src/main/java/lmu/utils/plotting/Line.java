/*
 * A line layer: the inherited getData stores v.x and v.y, and getPlot joins the points in order
 * with a line of width 2. STYLE only maps a style to R's lty, which Axis uses.
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Rplot.RPlotConfiguration;

public class Line extends PlotElement {

	public enum STYLE {
		CONTINUOUS(1);

		/** R's lty */
		public final int lty;

		STYLE(int lty) {
			this.lty = lty;
		}
	}

	Line(String title, RPlotConfiguration config, Vector<Double> x, Vector<Double> y) {
		super(title, config);
		this.x = x;
		this.y = y;
	}

	/** pairs by index, as many as x has */
	public static <A extends Number, B extends Number> Line create(String title, RPlotConfiguration config, Vector<A> x, Vector<B> y) {
		// y is read at x's indices, so it needs at least as many entries as x; if x has 3 and y
		// has 5, only y's first 3 are used.
		return new Line(title, config, ObjectGetter.convert(x), ObjectGetter.mapIndex(x.size(), (Integer i) -> y.get(i).doubleValue()));
	}

	public static <C, A extends Number, B extends Number> Line create(String title, RPlotConfiguration config, Collection<C> coll,
			NumUtils.NumberGetter<C, A> getx, NumUtils.NumberGetter<C, B> gety) {
		// Both getters run on each element in the collection's order, so x[i] and y[i] come from
		// the same element.
		return new Line(title, config, ObjectGetter.map(coll, (C c) -> getx.get(c).doubleValue()), ObjectGetter.map(coll, (C c) -> gety.get(c).doubleValue()));
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("lines(%s.x, %s.y, col=%s, lwd=2)", v, v, col(color));
	}
}
