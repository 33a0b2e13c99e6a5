/*
 * Shows an AbstractZoomedMultiPicPlane in a top-level Swing window. Each interface method forwards
 * to the wrapped plane zpp, so the window keeps no plot state of its own. The plane is either
 * created here or supplied and then given a reference to this window. setPreferredSize updates
 * both the window and the plane, and setAutoSize fits the window to its content within a limit.
 */
package lmu.utils.plotting;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.jdom2.Element;

public class ZoomedMultiPicPlaneFrame extends JFrame implements ZoomedMultiPicPlane
{
  AbstractZoomedMultiPicPlane zpp=null;
  public ZoomedMultiPicPlaneFrame(int width)
  {
    // Passes this window as the second argument and leaves the first null, the reverse of
    // ZoomedMultiPicPlaneIFrame.
    zpp=new AbstractZoomedMultiPicPlane(null,this,width);
  }
  public ZoomedMultiPicPlaneFrame(final AbstractZoomedMultiPicPlane plane)
  {
    this.zpp=plane;
    // Gives the supplied plane a reference to this window.
    plane._frame=this;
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
  public void update(boolean wipeZoomer)
  {
    zpp.update(wipeZoomer);
  }

  @Override
  public void update()
  {
    zpp.update();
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
  public void setPreferredSize(Dimension size)
  {
    super.setPreferredSize(size);
    System.out.println("\n\n\nset pref size to : "+size+"\n\n");
    // Keeps the plane's preferred size equal to the window's.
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

  public void setAutoSize()
  {
    // Limits the window to the screen size less 50 pixels in each direction.
    final Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
    setAutoSize((int)d.getWidth()-50,(int)d.getHeight()-50);
  }

  public void setAutoSize(int maxW,int maxH)
  {
    // Takes the maximum size plus 30 pixels of width and 50 of height, each capped by the limit; a
    // maximum of 1000x600 on a 1920x1080 screen gives 1030x650.
    final Dimension d=this.getMaximumSize();
    int currW=(int)(d.getWidth()+30);
    int currH=(int)(d.getHeight()+50);
    currW=Math.min(currW,maxW);
    currH=Math.min(currH,maxH);
    setSize(currW, currH);
  }

  @Override
  public void setHidden(HeaderedPicturePane drawer, boolean b)
  {
    zpp.setHidden(drawer,b);
  }

}
