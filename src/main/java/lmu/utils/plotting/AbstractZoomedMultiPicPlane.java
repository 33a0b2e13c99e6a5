/*
 * Keeps an ordered list of picture panes and rebuilds the visible stack only when update runs, so
 * adding, removing or hiding a pane shows on screen only then (setHidden calls update itself).
 * Update draws every shown pane with the shared converter and width, then places them all with the
 * widest header width so their data images start at one x. The stack's total size becomes the
 * preferred size and caps the frames. getCombinedImage paints the same stack into one image, and
 * getSerializedXML and init write and rebuild the width and the panes.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lmu.utils.ImageUtils;
import lmu.utils.XMLUtils;

import org.jdom2.Element;

/**
 * Picture panes stacked in one column, all drawn through one ZoomedCoordinateConverter. It puts
 * itself into the content pane of the (internal) frame it is given; turning the mouse wheel with
 * ctrl held zooms all panes along x.
 */
public class AbstractZoomedMultiPicPlane extends JPanel implements ZoomedMultiPicPlane {
	static final String ELEM_NAME = "zoomedplane";
	JInternalFrame _iframe;
	JFrame _frame;
	int width;
	ZoomedCoordinateConverter converter = null;
	Vector<HeaderedPicturePane> panes = new Vector<HeaderedPicturePane>();

	public AbstractZoomedMultiPicPlane(JInternalFrame iframe, JFrame frame, int width) {
		_iframe = iframe;
		_frame = frame;
		this.width = width;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(Color.WHITE);
		attach();
		addMouseWheelListener(e -> {
			if (!e.isControlDown())
				return;
			// Each wheel notch scales by 1.25: rolling up (rotation -1) turns width 400 into 500,
			// rolling down turns it into 320; it never drops below 10.
			this.width = Math.max(10, (int) (this.width * Math.pow(1.25, -e.getPreciseWheelRotation())));
			if (converter != null)
				converter.setZoomedLength(this.width);
			update();
		});
	}

	/**
	 * puts the plane into its frame, once it has one
	 */
	void attach() {
		Container c = _iframe != null ? _iframe.getContentPane() : _frame != null ? _frame.getContentPane() : null;
		// Once added, the plane's parent is the scroll pane's viewport, so later calls, such as
		// the one in every update, add nothing.
		if (c != null && getParent() == null)
			c.add(new JScrollPane(this));
	}

	public ZoomedCoordinateConverter getZoomedConverter() {
		return converter;
	}

	public void setZoomedConverter(ZoomedCoordinateConverter converter) {
		this.converter = converter;
		// The width follows the converter's zoomed length so both describe the same drawing width.
		if (converter != null)
			width = converter.getZoomedLength();
	}

	/**
	 * removes all panes and the converter
	 */
	public void reset(int width) {
		panes.clear();
		removeAll();
		this.width = width;
		converter = null;
	}

	public void addInfo(HeaderedPicturePane pane) {
		panes.add(pane);
	}

	public void removePane(String name) {
		// Removes every pane of that name; the panel still shows it until the next update.
		panes.removeIf(p -> p.name.equals(name));
	}

	public RegionPicturePane createRegionPane(String name) {
		return createRegionPane(name, null);
	}

	public RegionPicturePane createRegionPane(String name, Object userObject) {
		return addRegionPane(new RegionPicturePane(name, userObject));
	}

	public RegionPicturePane addRegionPane(RegionPicturePane pane) {
		addInfo(pane);
		return pane;
	}

	public DataPicturePane createDataPane(String name) {
		return createDataPane(name, null);
	}

	public DataPicturePane createDataPane(String name, Object userObject) {
		return addDataPane(new DataPicturePane(name, userObject));
	}

	public DataPicturePane addDataPane(DataPicturePane pane) {
		addInfo(pane);
		return pane;
	}

	public void setHidden(HeaderedPicturePane pane, boolean hidden) {
		pane.hidden = hidden;
		update();
	}

	public void update() {
		update(false);
	}

	/**
	 * redraws the shown panes; wipeZoomProvider drops the converter, so the panes are drawn unzoomed
	 */
	public void update(boolean wipeZoomProvider) {
		if (wipeZoomProvider)
			converter = null;
		attach();
		removeAll();
		int hw = 0, w = 0, h = 0;
		for (HeaderedPicturePane p : panes) {
			if (p.hidden)
				continue;
			// First pass: drawing builds each shown pane's header, so the widest header width hw
			// is known before any pane is placed.
			p.draw(converter, width);
			hw = Math.max(hw, p.header.getWidth());
		}
		for (HeaderedPicturePane p : panes) {
			if (p.hidden)
				continue;
			// Second pass: every shown pane gets the same hw, so the panes share one header width.
			p.placeImages(hw);
			w = Math.max(w, p.getPreferredSize().width);
			h += p.getPreferredSize().height;
			add(p);
		}
		Dimension d = new Dimension(w, h);
		// Widest pane by summed heights, e.g. panes of 300x50 and 250x80 give 300x130.
		setPreferredSize(d);
		// the frames size themselves to this (ZoomedMultiPicPlaneFrame.setAutoSize)
		if (_frame != null)
			_frame.setMaximumSize(d);
		if (_iframe != null)
			_iframe.setMaximumSize(d);
		revalidate();
		repaint();
	}

	/**
	 * the shown panes as drawn by the last update, stacked
	 */
	public BufferedImage getCombinedImage() {
		int w = 1, h = 0;
		for (HeaderedPicturePane p : panes) {
			// A null header marks a pane not yet drawn by update; it is left out of the image.
			if (p.hidden || p.header == null)
				continue;
			w = Math.max(w, p.getPreferredSize().width);
			h += p.getPreferredSize().height;
		}
		BufferedImage im = ImageUtils.getWhiteImage(w, h);
		Graphics2D g = im.createGraphics();
		int y = 0;
		for (HeaderedPicturePane p : panes) {
			if (p.hidden || p.header == null)
				continue;
			g.drawImage(p.header, 0, y, null);
			g.drawImage(p.data, p.headerWidth, y, null);
			y += p.getPreferredSize().height;
		}
		g.dispose();
		return im;
	}

	/**
	 * the width and the panes; a converter is not written
	 */
	public Element getSerializedXML() {
		Element el = new Element(ELEM_NAME);
		el.setAttribute("width", "" + width);
		for (HeaderedPicturePane p : panes)
			el.addContent(p.getSerializedXML().setAttribute("hidden", "" + p.hidden));
		return el;
	}

	public void init(Element xml) {
		// The null default makes the width attribute required; reset also drops the converter.
		reset(XMLUtils.getIntAttrib(xml, "width", null));
		for (Element c : xml.getChildren()) {
			// Only children named RegionPicturePane.ELEM_NAME become region panes; every other
			// child is read as a data pane.
			HeaderedPicturePane p = c.getName().equals(RegionPicturePane.ELEM_NAME) ? new RegionPicturePane(width, c) : new DataPicturePane(c);
			p.hidden = XMLUtils.getBooleanAttrib(c, "hidden", false);
			// Panes are only listed here; they appear after the next update.
			addInfo(p);
		}
	}
}
