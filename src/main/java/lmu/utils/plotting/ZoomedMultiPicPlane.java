/*
 * Contract for a plot surface of named region and data panes sharing a zoomed coordinate
 * converter: panes are created, added or removed, the surface is saved to and loaded from XML, and
 * reset to a new width.
 */
package lmu.utils.plotting;

import org.jdom2.Element;

public interface ZoomedMultiPicPlane extends MultiPicPlane
{
  void setZoomedConverter(ZoomedCoordinateConverter converter);
  ZoomedCoordinateConverter getZoomedConverter();
  void removePane(String name);
  RegionPicturePane createRegionPane(String name);
  RegionPicturePane createRegionPane(String name ,Object userObject);
  RegionPicturePane addRegionPane(RegionPicturePane pane);
  DataPicturePane createDataPane(String name);
  DataPicturePane createDataPane(String name ,Object userObject);
  DataPicturePane addDataPane(DataPicturePane pane);
  void update(boolean wipeZoomProvider);
  Element getSerializedXML();
  void init(Element xml);
  void reset(int width);
}
