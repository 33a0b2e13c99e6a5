package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;
import lmu.utils.ObjectGetter;

/**
 * The point density as shades of the colour (R's smoothScatter).
 */
public class DensityScatter extends PlotElement {

	Integer nbin;

	/** nbin: grid cells per axis, null for 128 */
	public DensityScatter(String title, RPlotConfiguration config, Vector<? extends Number> x, Vector<? extends Number> y, Integer nbin) {
		super(title, config);
		this.x = ObjectGetter.convert(x);
		this.y = ObjectGetter.convert(y);
		this.nbin = nbin == null ? 128 : nbin;
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("smoothScatter(%s.x, %s.y, nbin=%d, colramp=colorRampPalette(c(\"white\", %s)), add=TRUE)", v, v, nbin, col(color));
	}

	@Override
	public Vector<String[]> getLegend() {
		return legend(title, color, "NA", "15");
	}
}
