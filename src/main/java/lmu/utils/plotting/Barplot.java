package lmu.utils.plotting;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.StringUtils;

/**
 * Bars of groups along the x axis; within a group one bar per series, side by side or stacked. It
 * draws the plot frame itself.
 */
public class Barplot extends PlotElement {

	Vector<String> groups = new Vector<String>();
	Vector<String> series = new Vector<String>();
	Double[][] values; // [series][group]
	boolean besides = true;
	int las = 1;
	Vector<Color> colors = null;

	/**
	 * entries: ((group, series), value) in any order; groups and series keep the order they first
	 * appear in, and a missing one gets defaultValue (null: none).
	 */
	public Barplot(String title, RPlotConfiguration config, Vector<Pair<Pair<String, String>, Object>> entries, Number defaultValue) {
		super(title, config);
		for (Pair<Pair<String, String>, Object> e : entries) {
			if (!groups.contains(e.getFirst().getFirst()))
				groups.add(e.getFirst().getFirst());
			if (!series.contains(e.getFirst().getSecond()))
				series.add(e.getFirst().getSecond());
		}
		values = new Double[series.size()][groups.size()];
		for (Double[] row : values)
			Arrays.fill(row, defaultValue == null ? null : defaultValue.doubleValue());
		for (Pair<Pair<String, String>, Object> e : entries)
			values[series.indexOf(e.getFirst().getSecond())][groups.indexOf(e.getFirst().getFirst())] = ((Number) e.getSecond()).doubleValue();
	}

	/** one bar per element, labelled by the first getter */
	public static <A, B extends Number> Barplot createFromCategoryCounts(String title, RPlotConfiguration config, Collection<A> coll,
			ObjectGetter.MapGetter<A, String> label, ObjectGetter.MapGetter<A, B> value) {
		return new Barplot(title, config, ObjectGetter.map(coll, (A a) -> Pair.create(Pair.create(label.get(a), ""), (Object) value.get(a))), null);
	}

	public void setBesides(boolean b) {
		besides = b;
	}

	public void setLabelRotation(PlotConfiguration.LABEL_ROTATION r) {
		las = r.las;
	}

	/** one colour per bar if there is one series, else one per series */
	public void setColors(Color[] c) {
		colors = ObjectGetter.toVector(c);
	}

	public void setColor(Vector<Color> c) {
		colors = c;
	}

	/** makes room for perpendicular group labels */
	public void autoAdjustBottomMargin(RPlotConfiguration config) {
		if (las == PlotConfiguration.LABEL_ROTATION.PERPENDICULAR_TO_AXIS.las)
			config.setBottomMargin(Math.max(5.1, RPlotConfiguration.getLabelWidthInMarginUnits(config, groups) * 1.05));
	}

	@Override
	public boolean drawsFrame() {
		return true;
	}

	@Override
	public String getData(String v) {
		Vector<Double> all = new Vector<Double>();
		for (int g = 0; g < groups.size(); g++)
			for (int s = 0; s < series.size(); s++)
				all.add(values[s][g]);
		return f("%s.m<-matrix(%s, nrow=%d, dimnames=list(%s, %s))", v, num(all), series.size(), strings(series), strings(groups));
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("barplot(if (nrow(%s.m) == 1) %s.m[1,] else %s.m, beside=%s, las=%d, axes=%s%s%s)", v, v, v, besides ? "TRUE" : "FALSE", las,
				axes ? "TRUE" : "FALSE", colors == null ? "" : ", col=c(" + StringUtils.joinObjects(", ", ObjectGetter.map(colors, PlotElement::col)) + ")",
				frame == null ? "" : ", " + frame);
	}

	@Override
	public Vector<Color> getColors() {
		return colors == null ? new Vector<Color>() : colors;
	}

	/** the series, if there are several */
	@Override
	public Vector<String[]> getLegend() {
		Vector<String[]> l = new Vector<String[]>();
		for (int i = 0; series.size() > 1 && i < series.size(); i++)
			l.addAll(legend(series.get(i), colors == null ? Color.gray : colors.get(i % colors.size()), "NA", "15"));
		return l;
	}

	static String strings(Collection<String> s) {
		return "c(" + StringUtils.joinObjects(", ", ObjectGetter.map(s, PlotElement::str)) + ")";
	}
}
