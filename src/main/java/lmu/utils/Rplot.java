package lmu.utils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.plotting.Axis;
import lmu.utils.plotting.PlotConfiguration;
import lmu.utils.plotting.PlotElement;

/**
 * Draws a configured plot with R. The device is opened on a temporary file when the Rplot is made;
 * plot appends the R commands of the plot to the session's command file, so that commands appended
 * after it (axes, par) still reach the image, and getPlotFile runs them and closes the device.
 */
public class Rplot {

	public enum DEVICE {
		PNG, EPS
	}

	/**
	 * How R draws the plot: size, title, limits, log axes, legend, axes and bottom margin (in R's
	 * margin lines).
	 */
	public static class RPlotConfiguration extends PlotConfiguration {
		int width = 480, height = 480, dpi = 72;
		String title = "";
		Pair<Double, Double> xlimits, ylimits;
		boolean logX, logY, noLegendBox;
		String legendPos, legendTitle;
		Vector<String> legends;
		Double bottomMargin;
		/** null: R's default axes */
		Vector<Axis> axes;

		public void setWidth(int width) {
			this.width = width;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setDpi(int dpi) {
			this.dpi = dpi;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setXlimits(Pair<Double, Double> l) {
			xlimits = l;
		}

		public void setYlimits(Pair<Double, Double> l) {
			ylimits = l;
		}

		public void setLogX(boolean b) {
			logX = b;
		}

		public void setLogY(boolean b) {
			logY = b;
		}

		/** pos: an R legend keyword such as "topright" */
		public void configureLegend(String pos) {
			legendPos = pos;
		}

		/** a legend of these entries, keyed by the colours of the elements in order */
		public void configureLegend(String pos, Vector<String> legends, String title) {
			legendPos = pos;
			this.legends = legends;
			legendTitle = title;
		}

		public void set_erase_box_around_legend(boolean b) {
			noLegendBox = b;
		}

		/** null leaves that side without axis */
		public void setAxes(Axis x, Axis y) {
			axes = new Vector<Axis>();
			if (x != null)
				axes.add(x);
			if (y != null)
				axes.add(y);
		}

		/** replaces the axis of its side */
		public void setAxis(Axis a) {
			if (axes == null)
				setAxes(new Axis(Axis.SIDE.BELOW), new Axis(Axis.SIDE.LEFT));
			axes.removeIf(b -> b.side == a.side);
			axes.add(a);
		}

		public void setBottomMargin(double lines) {
			bottomMargin = lines;
		}

		/** the margin lines that the longest label needs when written perpendicular to its axis */
		public static double getLabelWidthInMarginUnits(RPlotConfiguration c, Vector<String> labels) {
			int max = 0;
			for (String l : labels)
				max = Math.max(max, l == null ? 0 : l.length());
			return 1.5 + 0.5 * max;
		}
	}

	public Rsession session;
	RPlotConfiguration config;
	File plotFile;
	boolean closed = false, destroyed = false;

	public Rplot(RPlotConfiguration config, DEVICE device, Rsession session) {
		this.config = config;
		this.session = session;
		try {
			plotFile = File.createTempFile("rplot.", device == DEVICE.EPS ? ".ps" : ".png");
		} catch (IOException e) {
			throw new FRuntimeException("unable to create a temporary plot file: %s", e, e.getMessage());
		}
		plotFile.deleteOnExit();
		for (String cmd : getDeviceStartCommands(device, plotFile))
			session.invokeCommand(cmd, false);
	}

	public Collection<String> getDeviceStartCommands(DEVICE dev, File f) {
		String file = Rsession.quote(Rsession.wescape(f.getAbsolutePath()));
		if (dev == DEVICE.EPS)
			return ObjectGetter.toVector("setEPS()", String.format(Locale.ENGLISH, "postscript(%s, width=%.2f, height=%.2f)", file,
					config.width / (double) config.dpi, config.height / (double) config.dpi));
		return ObjectGetter.toVector(String.format("png(%s, width=%d, height=%d, res=%d)", file, config.width, config.height, config.dpi));
	}

	/**
	 * Appends the commands of the plot to the command file; with close, the image is finished at
	 * once.
	 */
	public void plot(boolean close) {
		Vector<String> cmds = new Vector<String>();
		Vector<PlotElement> elements = config.getElements();
		PlotElement frame = null;
		String xs = "", ys = "";
		for (int i = 0; i < elements.size(); i++) {
			PlotElement e = elements.get(i);
			cmds.add(e.getData("e" + i));
			frame = frame == null && e.drawsFrame() ? e : frame;
			xs += e.getXValues("e" + i) == null ? "" : ", " + e.getXValues("e" + i);
			ys += e.getYValues("e" + i) == null ? "" : ", " + e.getYValues("e" + i);
		}
		if (config.bottomMargin != null)
			cmds.add(String.format(Locale.ENGLISH, "par(mar=c(%.2f, 4.1, 4.1, 2.1))", config.bottomMargin));
		String log = (config.logX ? "x" : "") + (config.logY ? "y" : "");
		String ann = "main=" + PlotElement.str(config.title) + ", xlab=" + PlotElement.str(config.xlabel) + ", ylab=" + PlotElement.str(config.ylabel);
		boolean axes = config.axes == null;
		if (frame == null) {
			cmds.add("rng<-function(v, lg) { v<-v[is.finite(v) & (!lg | v > 0)]; if (length(v) == 0) c(1, 2) else range(v) }");
			cmds.add(String.format("plot(NA, xlim=%s, ylim=%s, log=\"%s\", axes=%s, %s)", limits(config.xlimits, xs, config.logX),
					limits(config.ylimits, ys, config.logY), log, axes ? "TRUE" : "FALSE", ann));
		} else
			cmds.add(frame.getPlot("e" + elements.indexOf(frame), ann + (config.ylimits == null ? "" : ", ylim=" + limits(config.ylimits, "", false))
					+ (config.logY ? ", log=\"y\"" : ""), axes));
		for (int i = 0; i < elements.size(); i++)
			if (elements.get(i) != frame)
				cmds.add(elements.get(i).getPlot("e" + i, null, axes));
		if (!axes) {
			for (Axis a : config.axes)
				cmds.add(a.getCommand());
			if (frame == null)
				cmds.add("box()");
		}
		if (config.legendPos != null)
			cmds.add(getLegend(elements));
		for (String cmd : cmds)
			if (cmd != null && cmd.length() > 0)
				session.invokeCommand(cmd, true, true);
		if (close)
			getPlotFile();
	}

	static String limits(Pair<Double, Double> l, String values, boolean log) {
		if (l != null)
			return String.format(Locale.ENGLISH, "c(%s, %s)", l.getFirst(), l.getSecond());
		return "rng(c(" + (values.length() == 0 ? "" : values.substring(2)) + "), " + (log ? "TRUE" : "FALSE") + ")";
	}

	String getLegend(Vector<PlotElement> elements) {
		Vector<String[]> entries = new Vector<String[]>();
		if (config.legends != null) {
			Vector<Color> colors = new Vector<Color>();
			for (PlotElement e : elements)
				colors.addAll(e.getColors());
			for (int i = 0; i < config.legends.size(); i++)
				entries.add(new String[] { config.legends.get(i), i < colors.size() ? PlotElement.col(colors.get(i)) : "NA", "NA", "15" });
		} else
			for (PlotElement e : elements)
				if (config.isInLegend(e))
					for (String[] l : e.getLegend())
						if (l[0] != null && l[0].length() > 0)
							entries.add(l);
		if (entries.size() == 0)
			return null;
		String[] parts = new String[] { "", "", "", "" };
		for (String[] l : entries)
			for (int i = 0; i < 4; i++)
				parts[i] += (parts[i].length() == 0 ? "" : ", ") + (i == 0 ? PlotElement.str(l[0]) : l[i]);
		return String.format("legend(%s, legend=c(%s), col=c(%s), lty=c(%s), pch=c(%s), lwd=2, bg=\"white\", bty=\"%s\"%s)", PlotElement.str(config.legendPos),
				parts[0], parts[1], parts[2], parts[3], config.noLegendBox ? "n" : "o", config.legendTitle == null || config.legendTitle.length() == 0 ? ""
						: ", title=" + PlotElement.str(config.legendTitle));
	}

	/** the image; the first call runs the appended commands and closes the device */
	public File getPlotFile() {
		if (!closed) {
			closed = true;
			session.executeCommandFile(Rsession.default_timeout);
			session.invokeCommand("dev.off()", false);
		}
		return plotFile;
	}

	public void setSaveCommandBuffer(boolean b) {
		session.activateCommandBuffer(b);
	}

	/** the commands sent since setSaveCommandBuffer(true), without opening and closing the device */
	public Vector<String> getCommandBuffer() {
		return session.getCommandBuffer();
	}

	public void savePlotCommandFile(File f) {
		session.saveCommandFile(f);
	}

	public Rsession getSession() {
		return session;
	}

	/** ends the session and deletes the image; a second call does nothing */
	public void destroy() {
		if (destroyed)
			return;
		destroyed = true;
		session.destroy();
		plotFile.delete();
	}
}
