/*
 * Reads, writes, shows and combines images, and measures text for drawing. The read and save
 * methods wrap ImageIO and rethrow its IOException as an FRuntimeException that carries the
 * message. concat and vconcat both go through join, which sizes one canvas, takes a white canvas
 * from getWhiteImage and draws each input image onto it in turn.
 */
package lmu.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ImageUtils {

	public static BufferedImage readImage(byte[] data) {
		try {
			// ImageIO.read returns null, rather than throwing, when no installed reader recognises
			// the bytes.
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new FRuntimeException("unable to read image: %s", e, e.getMessage());
		}
	}

	public static BufferedImage readImage(File f) {
		try {
			return ImageIO.read(f);
		} catch (IOException e) {
			throw new FRuntimeException("unable to read image %s: %s", e, f, e.getMessage());
		}
	}

	public static void saveImage(BufferedImage im, File f) {
		try {
			// The output is always PNG, whatever extension the file name has.
			ImageIO.write(im, "png", f);
		} catch (IOException e) {
			throw new FRuntimeException("unable to write image %s: %s", e, f, e.getMessage());
		}
	}

	/**
	 * Opens a window with the image.
	 */
	public static void showImage(String title, BufferedImage im) {
		JFrame f = new JFrame(title);
		// DISPOSE_ON_CLOSE closes only this window, so the rest of the program keeps running.
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.add(new JScrollPane(new JLabel(new ImageIcon(im))));
		f.pack();
		f.setVisible(true);
	}

	/** side by side, on white */
	public static BufferedImage concat(Collection<BufferedImage> ims) {
		return join(ims, true);
	}

	/** one below the other, on white */
	public static BufferedImage vconcat(Collection<BufferedImage> ims) {
		return join(ims, false);
	}

	/**
	 * The first pass adds up sizes along the joining axis and takes the maximum across it; 100x50
	 * and 30x80 joined horizontally give 130x80. Images line up at the top or left, and smaller
	 * ones leave white around them. An empty collection gives a 1x1 white image.
	 */
	static BufferedImage join(Collection<BufferedImage> ims, boolean horizontal) {
		int w = 0, h = 0;
		for (BufferedImage im : ims) {
			w = horizontal ? w + im.getWidth() : Math.max(w, im.getWidth());
			h = horizontal ? Math.max(h, im.getHeight()) : h + im.getHeight();
		}
		BufferedImage out = getWhiteImage(w, h);
		Graphics2D g = out.createGraphics();
		int pos = 0;
		for (BufferedImage im : ims) {
			g.drawImage(im, horizontal ? pos : 0, horizontal ? 0 : pos, null);
			// pos is the running offset where the next image starts.
			pos += horizontal ? im.getWidth() : im.getHeight();
		}
		g.dispose();
		return out;
	}

	/**
	 * (width, height) of the lines drawn one below the other, spacing pixels apart, in font f (null:
	 * the default font) at fontSize (<= 0: its size)
	 */
	public static Pair<Integer,Integer> getDrawnTextDimension(Font f, int fontSize, Iterator<String> lines, int spacing) {
		// The 1x1 scratch image only supplies a Graphics2D for the font metrics.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		Font font = f == null ? g.getFont() : f;
		FontMetrics fm = g.getFontMetrics(fontSize > 0 ? font.deriveFont((float) fontSize) : font);
		int w = 0, h = 0, n = 0;
		while (lines.hasNext()) {
			w = Math.max(w, fm.stringWidth(lines.next()));
			// Spacing is added only between lines, so three lines of height 15 with spacing 2 give
			// 49. No lines give (0,0).
			h += (n++ > 0 ? spacing : 0) + fm.getHeight();
		}
		g.dispose();
		return Pair.create(w, h);
	}

	/** at least 1x1 */
	public static BufferedImage getWhiteImage(int width, int height) {
		// Sizes are clamped to at least 1 because the BufferedImage constructor throws on a width
		// or height of zero or less.
		BufferedImage im = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, im.getWidth(), im.getHeight());
		g.dispose();
		return im;
	}

	public static BufferedImage concat(BufferedImage... ims) {
		return concat(Arrays.asList(ims));
	}
}
