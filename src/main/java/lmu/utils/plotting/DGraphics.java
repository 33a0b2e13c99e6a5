package lmu.utils.plotting;

import java.awt.Color;

/**
 * A drawing target: the size is set once before drawing; font metrics can be asked before.
 */
public interface DGraphics {
	int getFontHeight();

	int getTextWidth(String text);

	void setSize(int width, int height);

	/**
	 * family null keeps the current family
	 */
	void setFont(String family, int size);

	void setColor(Color c);

	void drawLine(int x1, int y1, int x2, int y2);

	void drawRect(int x, int y, int width, int height);

	void fillRect(int x, int y, int width, int height);

	void drawString(String text, int x, int y);

	void dispose();
}
