/*
 * Draws a Venn diagram of the named sets in an R session with gplots' venn, which writes a PNG of
 * size by size pixels to a temporary file that is then read back as an image; build sets the sets,
 * and plot runs load, open device, draw, close device, read.
 */
package lmu.utils.plotting;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ImageUtils;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.StringUtils;

/**
 * A Venn diagram of up to five named sets, drawn by R's gplots::venn.
 */
public class VennDiagramm {
	Vector<Pair<String,Set<String>>> sets;
	int size=600;

	public static VennDiagramm build(Vector<Pair<String,Set<String>>> sets)
	{
		VennDiagramm vd=new VennDiagramm();
		vd.sets=sets;
		return vd;
	}

	public BufferedImage plot()
	{
		File png;
		try {
			png=File.createTempFile("venn", ".png");
		} catch (IOException e) {
			throw new FRuntimeException("cannot create a temporary file: %s", e, e.getMessage());
		}
		Rsession rs=new Rsession();
		try {
			rs.invokeCommand("suppressMessages(library(gplots))");
			rs.invokeCommand(String.format("png(%s, width=%d, height=%d)", Rsession.quote(png.getAbsolutePath()), size, size));
			// Each pair becomes name=vector; an empty set is written as character(0), so it still
			// appears as a named, empty entry of the list.
			rs.invokeCommand(String.format("venn(list(%s))", StringUtils.join(",", sets, _p -> Rsession.quote(_p.getFirst())+"="
				+(_p.getSecond().isEmpty()?"character(0)":Rsession.cString(_p.getSecond())))), true);
			// Closing the device writes the PNG, so it must come before the file is read.
			rs.invokeCommand("dev.off()");
			return ImageUtils.readImage(png);
		} finally {
			// The R session and the temporary file are released whether plotting succeeds or
			// throws.
			rs.destroy();
			png.delete();
		}
	}
}
