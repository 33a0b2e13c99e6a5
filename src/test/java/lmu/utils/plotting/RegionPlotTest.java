/*
 * Checks how RegionPlot lays out regions, finds them by pixel, and survives an XML round trip and
 * a zoomed copy. plot() builds a fresh fixture for each test; getImages returns the label image
 * first and the data image second. Overlapping regions are stacked into rows, so two rows of 60
 * pixels give 120, one row gives 60, and a row height of 20 gives 40. Hit tests go through
 * getRegion after setYRegion has set the vertical pixel range, and ZoomedCoordinateConverter
 * spreads positions over pixels with weights.
 */
package lmu.utils.plotting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;

import lmu.utils.DenseRegionLayouter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

import org.jdom2.output.XMLOutputter;
import org.junit.Test;

public class RegionPlotTest {
	/** [10,50) and [100,150) (red) in row 0, [30,80) in row 1, a RegionVector [160,170)+[180,195) in row 1 */
	static RegionPlot plot() {
		RegionPlot rp = new RegionPlot();
		rp.name = "exons";
		rp.setWidth(200);
		rp.addRegion(new Region1D<Object>(10, 50, "a"));
		rp.addRegion(new Region1D<Object>(30, 80, "b"));
		rp.addRegion(new Region1D<Object>(100, 150, "c"));
		RegionVector<Object> rv = new RegionVector<Object>();
		rv.addRegion(new Region1D<Object>(160, 170));
		rv.addRegion(new Region1D<Object>(180, 195));
		rp.addRegion(rv);
		rp.addDecorator(100, 150).color = Color.RED;
		return rp;
	}

	@Test
	public void drawsRowsFindsRegionsAndWritesXml() {
		RegionPlot rp = plot();
		Pair<BufferedImage, BufferedImage> im = rp.getImages();
		BufferedImage data = im.getSecond();
		assertEquals(200, data.getWidth());
		assertEquals(120, data.getHeight());
		// With width 200, one position per pixel: x 120 lies in [100,150) in row 0 (y 0..59),
		// which the decorator paints red.
		assertEquals(Color.RED.getRGB(), data.getRGB(120, 30));
		// x 40 at y 90 is in row 1, inside [30,80).
		assertEquals(Color.BLACK.getRGB(), data.getRGB(40, 90));
		// x 90 falls in the gap between [10,50) and [100,150), so the background shows.
		assertEquals(Color.WHITE.getRGB(), data.getRGB(90, 30));
		rp.setYRegion(0, 119);
		// y 70 is in row 1, so b is found, even though x 35 also lies in a, which sits in row 0.
		assertEquals("b", rp.getRegion(35, 70).getObject());
		// the last piece of the RegionVector and the gap before it hit the vector
		assertEquals(RegionVector.class, rp.getRegion(190, 10).getClass());
		assertEquals(RegionVector.class, rp.getRegion(175, 10).getClass());
		assertNull(rp.getRegion(90, 10));
		// y 130 is below the 0..119 range given to setYRegion.
		assertNull(rp.getRegion(35, 130));

		// The width plus the XML rebuild the plot; comparing the printed XML checks the regions,
		// the decorator and its color together.
		RegionPlot back = new RegionPlot(200, rp.getSerializedXML());
		XMLOutputter out = new XMLOutputter();
		assertEquals(out.outputString(rp.getSerializedXML()), out.outputString(back.getSerializedXML()));
		assertEquals(Color.RED, back.getDecorator(100, 150).color);
		assertEquals(Color.RED.getRGB(), back.getImages().getSecond().getRGB(120, 30));
	}

	/** a font bigger than the default sizes and places the label by itself: the 30 pixels right of the text stay white */
	@Test
	public void labelTakesItsFontSize() {
		RegionPlot rp = plot();
		rp.setFontSize(30);
		BufferedImage label = rp.getImages().getFirst();
		for (int x = label.getWidth() - 30; x < label.getWidth(); x++)
			for (int y = 0; y < label.getHeight(); y++)
				assertEquals(Color.WHITE.getRGB(), label.getRGB(x, y));
	}

	@Test
	public void denseLayoutRows() {
		Region1D<Object> a = new Region1D<Object>(0, 10), b = new Region1D<Object>(12, 20), c = new Region1D<Object>(5, 11);
		// a=[0,10) and c=[5,11) overlap, so they cannot share a row.
		assertEquals(2, DenseRegionLayouter.getDenseLayout(2, java.util.List.<Region1D>of(b, a, c).iterator()).size());
		assertEquals(3, DenseRegionLayouter.getDenseLayout(3, java.util.List.<Region1D>of(b, a, c).iterator()).size());
		RegionPlot rp = plot();
		rp.setDoDenseLayout(false);
		// Without dense layout every region goes into one 60-pixel row, and the drawer reports the
		// same height.
		assertEquals(60, rp.getImages().getSecond().getHeight());
		assertEquals(60, rp.getDrawer().getHeight());
	}

	@Test
	public void zoomedCopyConvertsCoordinates() {
		ZoomedCoordinateConverter conv = new ZoomedCoordinateConverter(0, 200, 400);
		// [50,150) shown at a quarter of the width: 50 + 25 + 50 weighted positions on 400 pixels
		conv.zoom(50, 150, 0.25);
		// Total weight is 50 + 100*0.25 + 50 = 125 over 400 pixels, so 3.2 pixels per unit: 50
		// gives 160, 150 gives 160 + 25*3.2 = 240, and 200 gives 400.
		assertEquals(160, conv.convert(50));
		assertEquals(240, conv.convert(150));
		assertEquals(400, conv.convert(200));
		assertEquals(150, conv.invert(240));
		// 30*3.2 = 96 and 50*3.2 = 160.
		assertEquals(new Region1D<Object>(96, 160), conv.getConvertedRegion(new Region1D<Object>(30, 50)));
		RegionPlot rp = plot();
		rp.setRegionYWidth(20);
		// The copy takes its pixel width from the converter (400) and keeps the row height of 20
		// from the source, giving two rows of 20.
		RegionPlot zoomed = new RegionPlot(rp, conv);
		BufferedImage data = zoomed.getImages().getSecond();
		assertEquals(400, data.getWidth());
		assertEquals(40, data.getHeight());
		zoomed.setYRegion(0, 39);
		// [100,150) is drawn at 200..240; the hit maps back to the source region
		assertEquals(new Region1D<Object>(200, 240), zoomed.getRegion(220, 5, false));
		assertEquals("c", zoomed.getRegion(220, 5, true).getObject());
	}
}
