package lmu.utils.plotting;

import java.util.Vector;

import lmu.utils.Rplot.RPlotConfiguration;

/**
 * The points, each shaded by the density around it (R's densCols).
 */
public class DensityScatter2 extends DensityScatter {

	/** nbin: grid cells per axis of the density estimate, null for 128 */
	public DensityScatter2(String title, RPlotConfiguration config, Vector<? extends Number> x, Vector<? extends Number> y, Integer nbin) {
		super(title, config, x, y, nbin);
	}

	@Override
	public String getPlot(String v, String frame, boolean axes) {
		return f("points(%s.x, %s.y, pch=20, col=densCols(%s.x, %s.y, nbin=%d, colramp=colorRampPalette(c(\"grey85\", %s))))", v, v, v, v, nbin,
				col(color));
	}

	@Override
	public Vector<String[]> getLegend() {
		return legend(title, color, "NA", "20");
	}
}
