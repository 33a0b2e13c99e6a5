/*
 * Points with optional error bars: getData adds v.lo and v.hi from the errors, getYValues then
 * makes the axis range cover the bars' ends, and getPlot draws the points and then the bars as
 * arrows with flat heads at both ends (angle 90, code 3).
 */
package lmu.utils.plotting;

import java.util.Collection;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.UPair;

public class Points extends PlotElement {

	Integer pch;
	UPair<Vector<Double>> errors;

	/** pch is R's point symbol, null for circles */
	public Points(String title, RPlotConfiguration config, Vector<Double> x, Vector<Double> y, Integer pch) {
		super(title, config);
		this.x = x;
		this.y = y;
		// 1 is R's open circle; STYLE.CIRCLE (16) is the filled one.
		this.pch = pch == null ? 1 : pch;
	}

	public static <C, A extends Number, B extends Number> Points create(String title, RPlotConfiguration config, Collection<C> coll,
			NumUtils.NumberGetter<C, A> getx, NumUtils.NumberGetter<C, B> gety) {
		return new Points(title, config, ObjectGetter.map(coll, (C c) -> getx.get(c).doubleValue()), ObjectGetter.map(coll, (C c) -> gety.get(c).doubleValue()), null);
	}

	/** error bars: the distances below and above each point */
	public void setErrors(UPair<Vector<Double>> errors) {
		this.errors = errors;
	}

	@Override
	public String getData(String v) {
		// Below and above are distances, not bounds; for example, y 5 with errors 1 and 2 gives lo
		// 4 and hi 7.
		return super.getData(v) + (errors == null ? "" : f(";\n%s.lo<-%s.y-%s;\n%s.hi<-%s.y+%s", v, v, num(errors.getFirst()), v, v, num(errors.getSecond())));
	}

	@Override
	public String getYValues(String v) {
		return errors == null ? v + ".y" : f("c(%s.lo, %s.hi)", v, v);
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		// cex is written with three decimals, so a size of 0.75 becomes cex=0.750.
		String p = f("points(%s.x, %s.y, col=%s, pch=%d, cex=%.3f)", v, v, col(color), pch, cex);
		return errors == null ? p : p + f(";\narrows(%s.x, %s.lo, %s.x, %s.hi, angle=90, code=3, length=0.03, col=%s)", v, v, v, v, col(color));
	}

	@Override
	public Vector<String[]> getLegend() {
		// Uses the current pch, so setParameter also changes the legend's symbol.
		return legend(title, color, "NA", "" + pch);
	}

	/** point shapes, as R's pch */
	public enum STYLE {
		CIRCLE(16);
		final int pch;
		STYLE(int pch) { this.pch = pch; }
	}
	double cex = 1;
	/** colour (a transparent one stays so), shape and size (1 is R's default) */
	public void setParameter(java.awt.Color c, STYLE style, double size) {
		setColor(c);
		pch = style.pch;
		// Size goes into cex, where 1 is R's normal point size.
		cex = size;
	}
}
