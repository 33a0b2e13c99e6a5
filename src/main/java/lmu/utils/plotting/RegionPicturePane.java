/*
 * A pane around one RegionPlot. draw either sets the plot's own width (no converter) or builds a
 * zoomed copy, and keeps the drawn plot in shown. The tooltip looks up regions in shown, so it
 * matches what is on screen. The pane is saved as an element with a name attribute and the plot as
 * a child.
 */
package lmu.utils.plotting;

import java.awt.event.MouseEvent;

import lmu.utils.Region1D;
import lmu.utils.XMLUtils;

import org.jdom2.Element;

/**
 * A pane showing one RegionPlot; the tooltip names the region under the mouse.
 */
public class RegionPicturePane extends HeaderedPicturePane {
	static final String ELEM_NAME = "regionpane";
	RegionPlot plot;
	RegionPlot shown;

	public RegionPicturePane(String name, Object userObject) {
		super(name);
		plot = new RegionPlot();
		plot.name = name;
		plot.userObject = userObject;
		// An empty tooltip registers the pane with Swing's tooltip manager, so getToolTipText is
		// asked as the mouse moves.
		setToolTipText("");
	}

	RegionPicturePane(int width, Element xml) {
		this(XMLUtils.getAttrib(xml, "name", null, true), null);
		// Replaces the empty plot made by this(...) with the one read from the XML.
		plot = new RegionPlot(width, xml.getChild(RegionPlot.ELEM_NAME));
	}

	public RegionPlot getPlot() {
		return plot;
	}

	void draw(ZoomedCoordinateConverter conv, int width) {
		if (conv == null)
			plot.setWidth(width);
		shown = conv == null ? plot : new RegionPlot(plot, conv);
		var im = shown.getImages();
		header = im.getFirst();
		data = im.getSecond();
		// The drawn plot's y region spans the data picture's rows, from 0 to height minus 1.
		shown.setYRegion(0, data.getHeight() - 1);
	}

	/**
	 * the region of the plot under the point, or null
	 */
	public Region1D getRegion(int x, int y) {
		// Null before the first draw; x is shifted by the header width so that it counts from the
		// data picture's left edge.
		return shown == null ? null : shown.getRegion(x - headerWidth, y, true);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		Region1D r = getRegion(e.getX(), e.getY());
		// Returning null shows no tooltip; otherwise the region's text, followed by its object if
		// it has one.
		return r == null ? null : r + (r.getObject() == null ? "" : " " + r.getObject());
	}

	Element getSerializedXML() {
		Element el = new Element(ELEM_NAME);
		el.setAttribute("name", name);
		el.addContent(plot.getSerializedXML());
		return el;
	}
}
