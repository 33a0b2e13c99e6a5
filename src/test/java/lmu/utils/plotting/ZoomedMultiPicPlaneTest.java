/*
 * Checks that panes sharing one ZoomedCoordinateConverter are zoomed together and stacked into one
 * combined image. The test adds one region pane and two image panes, calls update, then checks the
 * image size, the pixels, hit tests, the XML round trip, hiding and removal.
 */
package lmu.utils.plotting;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import lmu.utils.Region1D;

import org.jdom2.output.XMLOutputter;
import org.junit.Test;

public class ZoomedMultiPicPlaneTest {
	@Test
	public void panesAreZoomedTogether() {
		ZoomedMultiPicPlaneIFrame plane = new ZoomedMultiPicPlaneIFrame(100);
		ZoomedCoordinateConverter conv = new ZoomedCoordinateConverter(0, 100, 200);
		// Weights are 50*0.5 + 50 = 75 over 200 pixels, so positions 0..49 get about 67 pixels.
		conv.zoom(0, 50, 0.5);
		plane.setZoomedConverter(conv);
		RegionPicturePane exons = plane.createRegionPane("exons");
		exons.getPlot().addRegion(new Region1D<Object>(50, 100, "e1"));
		BufferedImage im = new BufferedImage(100, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 50; x < 100; x++)
			for (int y = 0; y < 20; y++)
				im.setRGB(x, y, Color.BLUE.getRGB());
		plane.createDataPane("reads").setImage(im);
		plane.createDataPane("other").setImage(im);
		plane.update();
		BufferedImage all = plane.getCombinedImage();
		int hw = exons.headerWidth;
		assertEquals(hw + 200, all.getWidth());
		// 60 for the region pane's row plus 20 for each image pane.
		assertEquals(60 + 20 + 20, all.getHeight());
		// positions 0..49 take 67 pixels, 50..99 the other 133, in both panes
		assertEquals(Color.WHITE.getRGB(), all.getRGB(hw + 60, 30));
		assertEquals(Color.BLACK.getRGB(), all.getRGB(hw + 70, 30));
		assertEquals(Color.BLUE.getRGB(), all.getRGB(hw + 70, 65));
		assertEquals(Color.BLUE.getRGB(), all.getRGB(hw + 70, 85));
		// getRegion takes pixels of the combined image, header included.
		assertEquals("e1", exons.getRegion(hw + 100, 30).getObject());

		String xml = new XMLOutputter().outputString(plane.getSerializedXML());
		ZoomedMultiPicPlaneIFrame back = new ZoomedMultiPicPlaneIFrame(1);
		back.init(plane.getSerializedXML());
		assertEquals(xml, new XMLOutputter().outputString(back.getSerializedXML()));
		back.setHidden(back.zpp.panes.get(1), true);
		// Hiding the image pane at index 1 drops its 20 pixels: 100 - 20 = 80.
		assertEquals(80, back.getCombinedImage().getHeight());
		plane.removePane("other");
		plane.update();
		assertEquals(80, plane.getCombinedImage().getHeight());
	}
}
