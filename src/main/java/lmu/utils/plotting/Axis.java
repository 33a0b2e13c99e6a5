package lmu.utils.plotting;

import java.awt.Color;
import java.util.Vector;


/**
 * An axis on one side of the plot: R's default one, or ticks and labels at given places.
 */
public class Axis {

	public enum SIDE {
		BELOW(1), LEFT(2);

		/** R's side */
		public final int side;

		SIDE(int side) {
			this.side = side;
		}
	}

	public final SIDE side;
	Vector<Double> at;
	Vector<String> labels;
	boolean tick = true;
	Line.STYLE style;
	Double lwd, cex;
	Color color, labelColor;
	PlotConfiguration.LABEL_ROTATION rotation;

	public Axis(SIDE side) {
		this.side = side;
	}

	/**
	 * Ticks at the positions with the labels; style, line width, label size, colours of the line
	 * and of the labels, and the rotation may be null for R's defaults.
	 */
	public Axis(SIDE side, Vector<Double> at, Vector<String> labels, boolean tick, Line.STYLE style, Double lwd, Double cex, Color color,
			Color labelColor, PlotConfiguration.LABEL_ROTATION rotation) {
		this(side);
		this.at = at;
		this.labels = labels;
		this.tick = tick;
		this.style = style;
		this.lwd = lwd;
		this.cex = cex;
		this.color = color;
		this.labelColor = labelColor;
		this.rotation = rotation;
	}

	/** the R command that draws it */
	public String getCommand() {
		return "axis(" + side.side + (at == null ? "" : ", at=" + PlotElement.num(at)) + (labels == null ? "" : ", labels=" + Barplot.strings(labels))
				+ ", tick=" + (tick ? "TRUE" : "FALSE") + (style == null ? "" : ", lty=" + style.lty) + (lwd == null ? "" : ", lwd=" + lwd)
				+ (cex == null ? "" : ", cex.axis=" + cex) + (color == null ? "" : ", col=" + PlotElement.col(color))
				+ (labelColor == null ? "" : ", col.axis=" + PlotElement.col(labelColor)) + (rotation == null ? "" : ", las=" + rotation.las) + ")";
	}
}
