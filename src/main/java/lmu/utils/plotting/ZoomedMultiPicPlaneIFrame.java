/*
 * Shows an AbstractZoomedMultiPicPlane as a Swing internal frame. Each interface method forwards
 * to the wrapped plane zpp, which the constructor creates with this frame as its host.
 * setPreferredSize also updates the plane; unlike ZoomedMultiPicPlaneFrame, this class cannot
 * adopt an existing plane or size itself to its content.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JInternalFrame;

import org.jdom2.Element;

public class ZoomedMultiPicPlaneIFrame extends JInternalFrame implements ZoomedMultiPicPlane
{
  AbstractZoomedMultiPicPlane zpp=null;
  public ZoomedMultiPicPlaneIFrame(int width)
  {
    super();
    // Passes this internal frame as the first argument and leaves the second null, the reverse of
    // ZoomedMultiPicPlaneFrame.
    zpp=new AbstractZoomedMultiPicPlane(this,null,width);
  }

  @Override
  public ZoomedCoordinateConverter getZoomedConverter()
  {
    return zpp.getZoomedConverter();
  }

  @Override
  public void reset(int width)
  {
    zpp.reset(width);
  }

  @Override
  public void addInfo(HeaderedPicturePane info)
  {
    zpp.addInfo(info);
  }

  @Override
  public void update()
  {
    zpp.update();
  }

  @Override
  public void update(boolean wipeZoomProvider)
  {
    zpp.update(wipeZoomProvider);
  }

  @Override
  public BufferedImage getCombinedImage()
  {
    return zpp.getCombinedImage();
  }

  @Override
  public void setZoomedConverter(ZoomedCoordinateConverter conv)
  {
    zpp.setZoomedConverter(conv);
  }

  @Override
  public RegionPicturePane createRegionPane(String name)
  {
    return zpp.createRegionPane(name);
  }

  @Override
  public RegionPicturePane createRegionPane(String name,Object userObject)
  {
    return zpp.createRegionPane(name, userObject);
  }

  @Override
  public DataPicturePane createDataPane(String name)
  {
    return zpp.createDataPane(name);
  }

  @Override
  public DataPicturePane createDataPane(String name,Object userObject)
  {
    return zpp.createDataPane(name, userObject);
  }
  
 @Override
  public void setPreferredSize(Dimension size)
  {
    super.setPreferredSize(size);
    System.out.println("\n\n\nset pref size to : "+size+"\n\n");
    // Keeps the plane's preferred size equal to this frame's.
    zpp.setPreferredSize(size);
  }

  public void removePane(String name)
  {
    zpp.removePane(name);
  }

  @Override
  public Element getSerializedXML()
  {
    return zpp.getSerializedXML();
  }

  @Override
  public void init(Element xml)
  {
    zpp.init(xml);
  }

  @Override
  public RegionPicturePane addRegionPane(RegionPicturePane pane)
  {
    return zpp.addRegionPane(pane);
  }

  @Override
  public DataPicturePane addDataPane(DataPicturePane pane)
  {
    return zpp.addDataPane(pane);
  }

  @Override
  public void setHidden(HeaderedPicturePane drawer, boolean b)
  {
    zpp.setHidden(drawer,b);
  }
}
