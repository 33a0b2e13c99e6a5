package lmu.utils.plotting;

import java.util.HashSet;
import java.util.Vector;

/**
 * What a plot shows: its elements in the order they were made, which of them the legend leaves
 * out, and the axis labels. Rplot.RPlotConfiguration adds how R draws it.
 */
public class PlotConfiguration {

	public enum LABEL_ROTATION {
		PERPENDICULAR_TO_AXIS(2);

		/** R's las */
		public final int las;

		LABEL_ROTATION(int las) {
			this.las = las;
		}
	}

	public String xlabel = "";
	public String ylabel = "";

	Vector<PlotElement> elements = new Vector<PlotElement>();
	HashSet<PlotElement> notInLegend = new HashSet<PlotElement>();

	void add(PlotElement e) {
		elements.add(e);
	}

	public Vector<PlotElement> getElements() {
		return elements;
	}

	public void ignoreInLegend(PlotElement e) {
		notInLegend.add(e);
	}

	public boolean isInLegend(PlotElement e) {
		return !notInLegend.contains(e);
	}

	public void setXlabel(String xlabel) {
		this.xlabel = xlabel;
	}

	public void setYlabel(String ylabel) {
		this.ylabel = ylabel;
	}
}
