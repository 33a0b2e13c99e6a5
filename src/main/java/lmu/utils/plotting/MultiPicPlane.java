/*
 * Stacks headered panes, redraws them, and can hide single panes or combine them into one image.
 */
package lmu.utils.plotting;

import java.awt.image.BufferedImage;

/**
 * stacked picture panes with headers
 */
public interface MultiPicPlane {
	void addInfo(HeaderedPicturePane pane);

	void update();

	BufferedImage getCombinedImage();

	void setHidden(HeaderedPicturePane pane, boolean hidden);
}
