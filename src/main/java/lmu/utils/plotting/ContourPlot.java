package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.ObjectGetter;

/**
 * Contour lines of the kernel density of the points.
 */
public class ContourPlot extends PlotElement {

	Integer nlevels;

	/** nlevels: the number of contour lines R aims at, null for 10 */
	public ContourPlot(String title, RPlotConfiguration config, Vector<? extends Number> x, Vector<? extends Number> y, Integer nlevels) {
		super(title, config);
		this.x = ObjectGetter.convert(x);
		this.y = ObjectGetter.convert(y);
		this.nlevels = nlevels == null ? 10 : nlevels;
	}

	@Override
	public String getData(String v) {
		return super.getData(v) + f(";\n%s.d<-KernSmooth::bkde2D(cbind(%s.x, %s.y), bandwidth=c(bw.nrd0(%s.x), bw.nrd0(%s.y)))", v, v, v, v, v);
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("contour(%s.d$x1, %s.d$x2, %s.d$fhat, nlevels=%d, drawlabels=FALSE, add=TRUE, col=%s)", v, v, v, nlevels, col(color));
	}
}
