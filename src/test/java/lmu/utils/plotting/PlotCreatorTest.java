/*
 * Tests PlotCreator by building plots, writing them, and reading back the files they produce:
 * images, R scripts, PostScript and per-element data files. Each test follows the same order: set
 * the size or title, add elements, write or render, and call destroy once drawing is done. The
 * TemporaryFolder rule gives every test a fresh directory, so all output paths hang off
 * tmp.getRoot(). Most checks look for exact R calls in the .script file, so changing how an
 * element is emitted will break them.
 */
package lmu.utils.plotting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.UPair;

public class PlotCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Wraps varargs in a Vector, the collection type the plotting calls take; the Vector
	 * constructor copies the fixed-size Arrays.asList view, so the result can grow.
	 */
	static <A> Vector<A> vec(A... a) {
		return new Vector<A>(Arrays.asList(a));
	}

	/** a line plot written as PNG, and in several formats with their links */
	@Test
	public void writesImageOfSetSizeAndFormats() throws Exception {
		File dir = tmp.getRoot();
		PlotCreator pc = new PlotCreator();
		pc.setWidth(300);
		pc.setHeight(200);
		// reset comes after the size setters, and the later 300 by 200 checks show that it keeps
		// them.
		pc.reset();
		pc.line("sq", vec(1, 2, 3), vec(1, 4, 9));
		pc.setLabels("x", "y", "topleft");
		pc.setTitle("demo %d", 1);
		pc.writeInMultipleFormats(new File(dir, "p1"));
		// The hrefs are relative names built from the base name p1 given to
		// writeInMultipleFormats, so this string depends on that earlier call; the EPS link points
		// at the .ps file.
		assertEquals("<div>\n&nbsp; <a href='p1.script'>script</a> &nbsp; <a href='p1.png'>PNG</a> &nbsp; <a href='p1.ps'>EPS</a> </div>\n",
				pc.getMultiLink(dir));
		File f = new File(dir, "main.png");
		pc.writeImage(f);
		pc.destroy();
		BufferedImage im = ImageUtils.readImage(f);
		assertEquals(300, im.getWidth());
		assertEquals(200, im.getHeight());
		assertEquals(300, ImageUtils.readImage(new File(dir, "p1.png")).getWidth());
		// Elements are numbered from e0 in the order they were added, so the only line here is e0.
		assertTrue(FileUtils.getContentBuffer(new File(dir, "p1.script")).toString().contains("lines(e0.x, e0.y"));
		// %!PS is the PostScript file header.
		assertTrue(FileUtils.getContentBuffer(new File(dir, "p1.ps")).toString().startsWith("%!PS"));
	}

	/** every element kind, log axes, limits and tics in one plot; bar and box plots draw their own frame */
	@Test
	public void drawsAllElements() {
		PlotCreator pc = new PlotCreator();
		Vector<Double> x = vec(1., 2., 3., 5., 8.), y = vec(2., 1., 4., 3., 9.);
		pc.pointsWithError("p", x, y, UPair.createU(vec(.5, .5, .5, .5, .5), vec(1., 1., 1., 1., 1.)));
		pc.hist("h", y);
		pc.cumhist("c", y, true);
		pc.rev_cumhist("r", y, d -> d);
		// Draws the line with intercept 0 and slope 1; it is still counted as element e4, which is
		// why the density scatter that follows is e5.
		pc.abline("", null, null, 0., 1.);
		pc.dens_scatter2("d", x, y);
		pc.contourPlot("k", x, y);
		pc.expl_histogram("e", x, d -> d, d -> d / 2, d -> "at " + d);
		pc.setLog(true, true);
		// Only the x range is given; the script check looks for xlim=c(0.5, 10.0).
		pc.setLimits(0.5, 10., null, null);
		pc.setXTics(vec(Pair.create(1., "one"), Pair.create(8., "eight")));
		pc.setLabels("x", "y", "bottomright");
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "all"));
		pc.getImage();
		PlotCreator.BarPlotBuilder<Integer> b = pc.barplot("", 0);
		b.add("g1", "s1", 3).add("g1", "s2", 5).add("g2", "s1", 2);
		// The default fills the cell that was never added (g2, s2), which shows up as the trailing
		// 0.00000 in the bar matrix.
		b.setDefaultValue(0);
		b.compile("topright");
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "bar"));
		pc.getImage();
		PlotCreator.BoxPlotBuilder bb = pc.buildBoxPlot();
		bb.addBox("A", vec(1, 2, 3, 4, 5)).addBox("B", vec(2, 3, 4, 5, 6));
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "box"));
		// The formats were requested before plot, yet the box script still holds the bxp call, so
		// the files reflect the plot drawn afterwards.
		bb.plot("top");
		pc.destroy();
		// each element's R call is in the plot's script
		String all = script("all");
		// Element numbering, traced: e0 points with error bars (arrows), e1 hist, e2 cumhist, e3
		// reversed cumhist as steps (type "S"), e4 abline, e5 density scatter, e6 contour, e7
		// explained histogram as spikes (type "h").
		for (String call : new String[] {"arrows(e0.x, e0.lo", "plot(e1.h, add=TRUE", "lines(e2.x", "lines(e3.x, e3.y, type=\"S\"", "abline(a=0.0, b=1.0",
				"densCols(e5.x", "contour(e6.d", "lines(e7.x, e7.y, type=\"h\"", "log=\"xy\"", "xlim=c(0.5, 10.0)", "labels=c('one','eight')", "legend(\"bottomright\""})
			assertTrue(call, all.contains(call));
		// The matrix is filled column by column with nrow=2: g1 holds s1=3 and s2=5, and g2 holds
		// s1=2 and the default 0 for s2.
		assertTrue(script("bar").contains("matrix(c(3.00000, 5.00000, 2.00000, 0.00000), nrow=2, dimnames=list(c(\"s1\", \"s2\"), c(\"g1\", \"g2\")))"));
		assertTrue(script("box").contains("bxp(") && script("box").contains("labels=c('A','B')"));
	}

	/**
	 * Reads the R script that writeInMultipleFormats left under the given base name.
	 */
	String script(String name) {
		return FileUtils.getContentBuffer(new File(tmp.getRoot(), name + ".script")).toString();
	}

	/** rows and columns keep their own labels, tick sizes and clustering flags */
	@Test
	public void drawsHeatMap() throws Exception {
		PlotCreator.HeatMapBuilder<Double> h = PlotCreator.getHeatMapBuilder(0.0);
		h.addValue("a", "a", 0.0);
		h.addValue("a", "b", 1.0, true);
		h.addValue("c", "a", 3.0, true);
		// Row labels off and column labels on: the command then holds labRow=F and no labCol
		// argument at all.
		h.setLabels(false, true);
		// The first argument is the row size and the second the column size, as
		// cexCol=1.000,cexRow=2.000 in the command shows.
		h.setTickSize(2, 1);
		h.cluster_col = false;
		h.setCluster(false);
		// the formats asked of the creator attached are written too
		PlotCreator pc = new PlotCreator();
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "hm"));
		h.setPlotCreator(pc);
		File f = tmp.newFile("hm.R");
		BufferedImage im = h.getImage(f);
		pc.destroy();
		assertTrue(new File(tmp.getRoot(), "hm.png").length() > 0 && new File(tmp.getRoot(), "hm.script").length() > 0);
		assertEquals(1200, im.getWidth());
		// Two different pixels show that something was drawn, not a blank image.
		assertNotEquals(im.getRGB(0, 0), im.getRGB(600, 600));
		String cmd = FileUtils.getContentBuffer(f).toString();
		assertTrue(cmd, cmd.contains("labRow=F") && !cmd.contains("labCol") && cmd.contains("cexCol=1.000,cexRow=2.000"));
	}

	/** the data of the elements goes to one file per element, named by the plot and element titles; a reversed cumulative histogram counts the values at least x */
	@Test
	public void writesPlotData() throws Exception {
		PlotCreator pc = new PlotCreator();
		// Turned on before any element is added, so the data of each later element is kept for
		// writeData.
		pc.setSaveData(true);
		pc.setTitle("my plot");
		pc.setLabels("X", "Y", null);
		pc.scatter("set A", vec(UPair.createU(1., 2.), UPair.createU(3., 4.)), p -> p.getFirst(), p -> p.getSecond());
		pc.cumhist("rev", vec(1., 2., 2., 3.), true);
		pc.writeData(tmp.getRoot());
		pc.destroy();
		// The directory and file names replace spaces with underscores, and the header puts x and
		// y before each axis label.
		assertEquals(vec("xX\tyY", "1.000000\t2.000000", "3.000000\t4.000000"),
				FileUtils.getLines(new File(tmp.getRoot(), "plotdata_my_plot/set_A")));
		// For the values 1, 2, 2, 3 the rows count the values at least x, with x descending: 3
		// gives 1, 2 gives 3, 1 gives 4.
		assertEquals(vec("xX\tyY", "3.000000\t1.000000", "2.000000\t3.000000", "1.000000\t4.000000"),
				FileUtils.getLines(new File(tmp.getRoot(), "plotdata_my_plot/rev")));
	}
}
