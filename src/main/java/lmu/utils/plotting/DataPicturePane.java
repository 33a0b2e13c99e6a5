/*
 * Shows a stored image and saves it to XML: the name goes into an attribute, and the image goes
 * into the text as Base64-encoded PNG, which the XML constructor decodes again. For each
 * converter, draw rebuilds the header at the image's height and resamples the image along x.
 */
package lmu.utils.plotting;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import lmu.utils.FRuntimeException;
import lmu.utils.ImageUtils;
import lmu.utils.XMLUtils;

import org.jdom2.Element;

/**
 * A pane showing a data picture whose column i shows the position start+i of the plane's
 * converter; it is stretched or shrunk along x as the converter zooms.
 */
public class DataPicturePane extends HeaderedPicturePane {
	static final String ELEM_NAME = "datapane";
	BufferedImage image;

	public DataPicturePane(String name, Object userObject) {
		super(name);
	}

	DataPicturePane(Element xml) {
		this(XMLUtils.getAttrib(xml, "name", null, true), null);
		// Empty text means no image was saved, so image stays null.
		if (xml.getText().length() > 0)
			image = ImageUtils.readImage(Base64.getDecoder().decode(xml.getText()));
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	void draw(ZoomedCoordinateConverter conv, int width) {
		// With no image set, a 1 by 1 image is drawn, which gives the header a height.
		BufferedImage src = image != null ? image : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		header = label(name, src.getHeight());
		if (conv == null) {
			data = src;
			return;
		}
		// Made at least one column wide because BufferedImage rejects a width of 0; ARGB pixels
		// start transparent, so columns with no source stay empty.
		data = new BufferedImage(Math.max(1, conv.getZoomedLength()), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int px = 0; px < data.getWidth(); px++) {
			// The converter maps an output pixel back to a position, and subtracting start gives
			// the source column; for example, with start 100, if invert(5) is 103, column 3 is
			// copied.
			int x = conv.invert(px) - conv.start;
			if (x >= 0 && x < src.getWidth())
				for (int y = 0; y < src.getHeight(); y++)
					data.setRGB(px, y, src.getRGB(x, y));
		}
	}

	Element getSerializedXML() {
		Element el = new Element(ELEM_NAME);
		el.setAttribute("name", name);
		if (image != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", bos);
			} catch (IOException e) {
				// An IOException from the PNG writer is rethrown unchecked, with the pane's name.
				throw new FRuntimeException("cannot write the image of pane %s", e, name);
			}
			el.setText(Base64.getEncoder().encodeToString(bos.toByteArray()));
		}
		return el;
	}
}
