package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.jdom2.Element;

/**
 * One row of a MultiPicPlane: a header picture (the name) left of a data picture drawn for the
 * plane's converter.
 */
public abstract class HeaderedPicturePane extends JPanel {
	public String name;
	boolean hidden = false;
	BufferedImage header, data;
	int headerWidth;

	HeaderedPicturePane(String name) {
		this.name = name;
		setBackground(Color.WHITE);
		setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * draws header and data; a null converter shows the data unzoomed, width pixels wide
	 */
	abstract void draw(ZoomedCoordinateConverter conv, int width);

	abstract Element getSerializedXML();

	void placeImages(int headerWidth) {
		this.headerWidth = headerWidth;
		Dimension d = new Dimension(headerWidth + data.getWidth(), Math.max(header.getHeight(), data.getHeight()));
		setPreferredSize(d);
		setMaximumSize(d);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (header == null)
			return;
		g.drawImage(header, 0, 0, null);
		g.drawImage(data, headerWidth, 0, null);
	}

	static BufferedImage label(String text, int height) {
		ImageGraphics g = new ImageGraphics();
		int fh = g.getFontHeight();
		g.setSize(g.getTextWidth(text) + 30, Math.max(height, fh));
		g.setColor(Color.BLACK);
		g.drawString(text, 0, (Math.max(height, fh) + fh) / 2);
		g.dispose();
		return g.getImage();
	}
}
