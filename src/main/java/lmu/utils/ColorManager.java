package lmu.utils;

import java.awt.Color;
import java.util.Iterator;

/**
 * The palette of the plots: distinct colours that repeat without end.
 */
public class ColorManager {

	static final Color[] PALETTE = { new Color(228, 26, 28), new Color(55, 126, 184), new Color(77, 175, 74),
			new Color(152, 78, 163), new Color(255, 127, 0), new Color(166, 86, 40), new Color(247, 129, 191),
			new Color(153, 153, 153), new Color(0, 0, 0), new Color(23, 190, 207) };

	public static Iterator<Color> getColorIterator() {
		return IteratorUtils.getEndlessIterator(PALETTE);
	}
}
