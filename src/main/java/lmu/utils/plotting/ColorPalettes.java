package lmu.utils.plotting;

import java.awt.Color;

/**
 * Qualitative colour palettes for categories.
 */
public class ColorPalettes {
	/** red, blue, green, purple, orange, yellow, brown, pink, grey (the ColorBrewer "Set1" colours) */
	public static final Color[] Set1 = {
		new Color(0xE41A1C), new Color(0x377EB8), new Color(0x4DAF4A), new Color(0x984EA3), new Color(0xFF7F00),
		new Color(0xFFFF33), new Color(0xA65628), new Color(0xF781BF), new Color(0x999999)
	};
}
