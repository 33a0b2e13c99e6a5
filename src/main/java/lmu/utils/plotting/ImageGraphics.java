/*
 * Font and colour live in fields so they can be chosen and measured before setSize; setSize makes
 * the white image and its graphics and applies both. Calls that draw, and setColor, need setSize
 * first, because they use g directly.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import lmu.utils.ImageUtils;

/**
 * draws onto a white BufferedImage, created by setSize
 */
public class ImageGraphics implements DGraphics {
	BufferedImage image;
	Graphics2D g;
	Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	Color color = Color.BLACK;

	FontMetrics metrics() {
		// Metrics come from a throwaway 1 by 1 graphics, so they work before setSize and don't
		// depend on the drawing image.
		Graphics2D s = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fm = s.getFontMetrics(font);
		s.dispose();
		return fm;
	}

	public int getFontHeight() {
		return metrics().getHeight();
	}

	public int getTextWidth(String text) {
		return metrics().stringWidth(text);
	}

	public void setSize(int width, int height) {
		image = ImageUtils.getWhiteImage(width, height);
		g = image.createGraphics();
		g.setColor(color);
		g.setFont(font);
	}

	public void setFont(String family, int size) {
		// Only family and size change; the current style is kept.
		font = new Font(family == null ? font.getFamily() : family, font.getStyle(), size);
		// Before setSize only the field is updated, and setSize applies it later.
		if (g != null)
			g.setFont(font);
	}

	public void setColor(Color c) {
		color = c;
		g.setColor(c);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y);
	}

	public void dispose() {
		if (g != null)
			g.dispose();
		// Clearing g makes a later setFont skip it and makes a second dispose do nothing.
		g = null;
	}

	public BufferedImage getImage() {
		// Null until setSize has been called; the image stays usable after dispose.
		return image;
	}
}
