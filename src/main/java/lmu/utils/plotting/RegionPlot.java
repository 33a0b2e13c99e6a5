/*
 * Keeps one plot row of one-dimensional regions, each with an optional decorator. It lays them out
 * into one or more stacked sub-lines and paints a name label plus the region boxes. The vectors
 * regions, decorators and drawnPositions are indexed alike and grow together in addRegion.
 * Drawing, through drawImages or a RegionImageDrawer, fills drawnPositions, which getRegion then
 * uses for hit testing. Decorators are found by tag object or by coordinates and created lazily; a
 * plot can be copied through a ZoomedCoordinateConverter, which remembers each source region, and
 * saved to or rebuilt from XML.
 */
package lmu.utils.plotting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.DenseRegionLayouter;
import lmu.utils.ExceptionManager;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SingleIterator;
import lmu.utils.XMLUtils;

import org.jdom2.Element;

/**
 * accumulates group of small monochrome pictures that need to be displayed like a single line of a plot 
 *
 *
 *
 */
public class RegionPlot
{
  /**
   * Vertical gap in pixels that RegionImageDrawer leaves above the boxes in each sub-line, whose
   * boxes are then region_ywidth-Y_SPACER tall; drawImages uses a fixed 2 instead.
   */
  public int Y_SPACER=2;
  //"""""""""""""""""""""""""""""""""""""""tags accepted and produced in XML
  static public final String ELEM_NAME="regionplot";
  static public final String DECORATOR_NAME="decorator";
  //""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

  public String name;
  public Object userObject; //a place to store any object for future usage

  public boolean visible=true;

  public int width = -1;
  Font f=null;
  int font_size=-1;
  /**
   * Vertical band of this plot inside a larger picture, set through setYRegion; getRegion ignores
   * points outside it, both ends inclusive, and measures y from y_start.
   */
  public int y_start=0;
  public int y_end= 0;

  public void setYRegion(int yStart,int yEnd)
  {
    y_start=yStart;
    y_end=yEnd;
  }
  /**
   * Passed to DenseRegionLayouter as the spacing it is given between regions placed on one
   * sub-line.
   */
  int min_space_between_regions=2;

  /**
   * @return when not null , will be used as a label for this plotting line
   */
  public String getName()
  {
    return name;
  }
  public boolean isVisible()
  {
    return visible;
  }
  public void setVisible(boolean checked)
  {
    visible=checked;
  }

  public void setMinSeparatorSpace(int min)
  {
    min_space_between_regions=min;
  }

  /**
   * Drawing style for a region: a color, a filled box or an outline, and whether the boxes of a
   * multi-part region are joined by a line. Only label, color and filled travel through XML;
   * connect is not written or read.
   */
  public static class RegionDecorator
  {
    Logger log=LogConfig.getLogger();
    public boolean filled=true;
    public boolean connect=true;
    public Color color=Color.BLACK;
    public String label="";
    public Vector<Color> region2color=null;
    public RegionDecorator()
    {
    }
    public RegionDecorator(Color c,boolean filled)
    {
      this(c,filled,true);
    }
    public RegionDecorator(Color c,boolean filled,boolean connect)
    {
      this.color=c;
      this.filled=filled;
      this.connect=connect;
    }
    public RegionDecorator(Color c,boolean filled,boolean connect,Vector<Color> region2color)
    {
      this.color=c;
      this.filled=filled;
      this.connect=connect;
      this.region2color=region2color;
    }
    public RegionDecorator(org.jdom2.Element el)
    {
      this.label=XMLUtils.getAttrib(el,"label","",false);
      this.color=XMLUtils.getColor(el,null,true);
      this.filled=XMLUtils.getBooleanAttrib(el,"filled",true);
    }
    public org.jdom2.Element getXML(String name)
    {
      org.jdom2.Element el=new org.jdom2.Element(name);
      el.setAttribute("filled",""+this.filled);
      XMLUtils.writeColorAttrib(el,color);
      el.setAttribute("label",label);
      return el;
    }
    /**
     * Draws every box, then, when connect is set, a horizontal line from the right edge of each
     * box to the left edge of the next. Returns null for an empty list, else a rectangle from the
     * first box's left edge to the last box's right edge, with the first box's height. Example:
     * boxes at x=10 width 5 and x=30 width 10 give x=10, width 40-10=30, so the list is expected
     * in left-to-right order.
     */
    public Rectangle drawRegions(DGraphics graphics,int y_offset,Vector<Rectangle> regions)
    {
      if(regions.size()==0)
        return null;
      int last_ind=regions.size()-1;
      int firstx1=(int)regions.get(0).getX();
      int firsty1=y_offset+(int)regions.get(0).getY();
      int heightFirst=(int)regions.get(0).getHeight();
      int max_x=((int)regions.get(last_ind).getMaxX())-firstx1;
      for(int i=0;i<regions.size();++i)
      {
        this.draw(graphics,y_offset,regions.get(i));
      }
      // The connector runs through the vertical middle of the first box: at y=2 with height 58 and
      // y_offset 0, the line lies at y=2+29=31, in the color draw() just set.
      int y=(int)(firsty1+0.5*heightFirst);
      for(int i=1;i<regions.size();++i)
      {
        Rectangle r1=regions.get(i-1);
        Rectangle r2=regions.get(i);
        int firstRegionEnd=(int)(r1.getX()+r1.getWidth());
        int secondRegionStart=(int)( r2.getX());
        if(connect)
        {
          graphics.drawLine(firstRegionEnd,y,secondRegionStart,y);
        }
      }
      return new Rectangle(firstx1,firsty1,max_x,heightFirst);
    }
    /**
     * Shifts the rectangle down by y_offset, draws it in this decorator's color, and returns the
     * unshifted input rectangle.
     */
    public Rectangle draw(DGraphics graphics,int y_offset,Rectangle r)
    {
      int x=(int)r.getX();
      int y=y_offset+(int)r.getY();
      int height=(int)r.getHeight();
      int width=(int)r.getWidth();;
      graphics.setColor(color);
      if(filled)
      {
        graphics.fillRect(x,y,width,height);
      }
      else
      {
        graphics.drawRect(x,y,width,height);
      }
      return r;
    }
  }
  /**
   * Used for every region whose slot in decorators is null.
   */
  RegionDecorator default_decorator=new RegionDecorator();

  /**
   * Slot i of regions, decorators and drawnPositions all belong to the same region, so these
   * vectors must only grow through addRegion.
   */
  Vector<Region1D> regions=new Vector<Region1D>();
  Vector<RegionDecorator> decorators=new Vector<RegionDecorator>();
  /**
   * Rectangle where each region was last placed, relative to y_start; null until a layout or
   * drawing has run.
   */
  Vector<Rectangle> drawnPositions=new Vector<Rectangle>();
  /**
   * Height in pixels of one sub-line; the whole plot is this times the number of sub-lines tall.
   */
  int region_ywidth=60;
  public void setRegionYWidth(int width)
  {
    region_ywidth=width;
  }
  /**
   * Writes the plot name, the default decorator, and one r element per region with its x1, x2 and,
   * if set, its own decorator. The region's attached object is not stored.
   */
  public Element getSerializedXML()
  {
    Element rootTagXML=new Element(ELEM_NAME);
    rootTagXML.setAttribute("name",name);
    rootTagXML.addContent(default_decorator.getXML(DECORATOR_NAME));
    for (int i=0;i<regions.size();++i)
    {
      Element elOfRegion=new Element("r");
      Region1D key=regions.get(i);
      elOfRegion.setAttribute("x1",""+key.getX1());
      elOfRegion.setAttribute("x2",""+key.getX2());
      RegionDecorator bindingDecorator=decorators.get(i);
      if(bindingDecorator!=null)
      {
        elOfRegion.addContent(bindingDecorator.getXML(DECORATOR_NAME));
      }
      rootTagXML.addContent(elOfRegion);
    }
    return rootTagXML;
  }

  /**
   * Rebuilds a plot from XML in the form getSerializedXML writes. Regions come back with a null
   * object, so later lookups find them only by coordinates, not by tag.
   */
  public RegionPlot(int plotWidth,Element xml)
  {

    width = plotWidth;
    name=XMLUtils.getAttrib(xml,"name",null,true);
    default_decorator=new RegionDecorator(xml.getChild(DECORATOR_NAME));
    for(Element el: XMLUtils.getChildren(xml,"r"))
    {
      int x1=XMLUtils.getIntAttrib(el,"x1",null);
      int x2=XMLUtils.getIntAttrib(el,"x2",null);
      Element decoratorEl=el.getChild(DECORATOR_NAME);
      RegionDecorator decorator=null;
      if(decoratorEl!=null)
        decorator=new RegionDecorator(decoratorEl);
      this.addRegion(new Region1D(x1,x2,null),decorator);
    }

  }
  public RegionPlot()
  {

  }
  /**
   * Maps each zoomed region made by the converting constructor to the source region it came from;
   * read by getRegion when consider_converted is set.
   */
  HashMap<Region1D,Region1D> converted_regions=new HashMap<Region1D,Region1D>();


  /**
   * Copies the settings of pl and adds a converted copy of each of its regions. The default and
   * per-region decorators are the same objects as pl's, so editing one changes both plots.
   */
  public RegionPlot(RegionPlot pl,ZoomedCoordinateConverter converter)
  {
    //clone all properties
    this.name=pl.name;
    this.doDenseLayout=pl.doDenseLayout;
    this.userObject=pl.userObject;
    this.visible=pl.visible;
    this.f=pl.f;
    this.font_size=pl.font_size;
    this.min_space_between_regions=pl.min_space_between_regions;
    this.region_ywidth=pl.region_ywidth;
    this.Y_SPACER=pl.Y_SPACER;
    this.default_decorator=pl.default_decorator;
    width=converter.getZoomedLength();
    for(int i=0;i<pl.regions.size();++i)
    {
      Region1D key=pl.regions.get(i);
      if(key==null)
      {
        addRegion(null,null);
      }
      else if(key instanceof RegionVector)
      {
        // A multi-part region is rebuilt part by part so each piece is converted on its own, while
        // the attached object is kept.
        RegionVector rv=(RegionVector)key;
        RegionVector copyReg=new RegionVector();
        copyReg.setObject(rv.getObject());

        for(Region1D r:rv.getRegions())
        {
          copyReg.addRegion(converter.getConvertedRegion(r));
        }
        converted_regions.put(copyReg,rv);
        this.addRegion(copyReg,pl.decorators.get(i));
      }
      else
      {

        key=converter.getConvertedRegion(key);
        converted_regions.put(key,pl.regions.get(i));
        this.addRegion(key,pl.decorators.get(i));
      }
    }

  }

  public void setWidth(int width)
  {
    this.width=width;
  }

  public int getDataWidth()
  {
    return width;
  }

  public RegionDecorator getDefaultDecorator()
  {
    return default_decorator;
  }

  public RegionPlot setDefaultDecorator(RegionDecorator d)
  {
    default_decorator=d;
    return this;
  }
//"""""""""""""""""""""""""""""""RegionDecorator editing methods"""""""""""""""""""""""""""""""

  int getRegionIndex(Region1D r,Object tag)
  {
    // Returns the first index whose region matches, either because its attached object is the same
    // instance as tag or as r's non-null object, or because its x1 and x2 equal r's. The checks
    // run per index, so an earlier coordinate match beats a later object match. Example: with
    // regions (10,20) and (30,40) and no objects, looking up (30,40) gives 1.
    for(int i=0;i<regions.size();++i)
    {
      Region1D key=regions.get(i);
      if(tag!=null && key.getObject()==tag || r!=null && r.getObject()!=null && key.getObject()==r.getObject())
      {
        return i;//search by module themselves!
      }
      else if(r!=null && r.getX1()==key.getX1() && r.getX2()==key.getX2() )
      {
        return i;//search by coordinates
      }
    }
    // No match found: callers get an exception, never a null or -1 index.
    throw new RuntimeException("cannot find region : "+r+" to object: "+tag+" in "+name);
  }
  /**
   * May return null when the region has no own decorator; painting then falls back to
   * default_decorator.
   */
  public RegionDecorator getDecorator(Region1D r,Object tag)
  {
    return decorators.get(getRegionIndex(r,tag));
  }
  /**
   * Returns the region's decorator, first creating and storing an empty one if it had none, so
   * callers can edit it in place.
   */
  public RegionDecorator addDecorator(Region1D r,Object tag)
  {
    int index=getRegionIndex(r,tag);
    RegionDecorator deco=decorators.get(index);
    if(deco==null)
    {
      deco=new  RegionDecorator();
      decorators.set(index,deco);
    }
    return deco;
  }
  public RegionDecorator addDecorator(Region1D r)
  {
    return addDecorator(r,r.getObject());
  }
  public RegionDecorator addDecorator(int x1,int x2)
  {
    return addDecorator(new Region1D(x1,x2,null),null);
  }
  public RegionDecorator addDecorator(Object tag)
  {
    return addDecorator(null,tag);
  }
  public RegionDecorator getDecorator(Object tag)
  {
    return getDecorator(null,tag);
  }
  public RegionDecorator getDecorator(Region1D r)
  {
    return getDecorator(r,r.getObject());
  }
  public RegionDecorator getDecorator(int x1,int x2)
  {
    return getDecorator(new Region1D(x1,x2,null),null);
  }



//"""""""""""""""""""""""""""""""""Region adding methods"""""""""""""""""""""""""""""""""""""""""
  public void addRegion(Region1D r)
  {
    addRegion(r,null);
  }
  /**
   * Adds one slot to each of the three parallel vectors; a null region is rejected, with the
   * caller's stack in the message.
   */
  public void addRegion(Region1D r,RegionDecorator deco)
  {
    if(r==null)
    {
      throw new RuntimeException("region should be not null for "+this.name+" invoker: "+ ExceptionManager.logCallerStack());
    }
    regions.add(r);
    decorators.add(deco);
    drawnPositions.add(null);
  }



  /**
   * With consider_converted, a hit in a zoomed copy is mapped back to its source region; a hit
   * with no mapping is returned as it is.
   */
  public Region1D getRegion(int x, int y, boolean consider_converted)
  {
    Region1D result = getRegion(x,y);

    if (consider_converted && result != null)
    {
      result = converted_regions.get(result);
      if (result == null)
        result = getRegion(x,y);
    }

    return result;
  }


  /**
   * Hit test against drawnPositions, so regions are found only after a layout or drawing; the
   * first rectangle containing the point wins.
   */
  public Region1D getRegion(int x, int y)
  {

    if(y>y_end || y<y_start)
      return null;//lies in another plot

    y-=y_start; //this is offset from the beginning of this complex element

    for(int i=0;i<regions.size();++i)
    {
      Rectangle r=drawnPositions.get(i);
      if(r!=null && r.contains(x,y))
      {
        return regions.get(i);//base region, not converted one
      }
    }
    return null;
  }

  //"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""
  void drawRect(Graphics2D g,Rectangle r,boolean filled)
  {
    // Width and height are taken as max minus min corners, each cast to int.
    int x1=(int)r.getMinX();
    int width=(int)r.getMaxX()-x1;
    int y1=(int)r.getMinY();
    int height=(int)r.getMaxY()-y1;
    if(filled)
      g.fillRect(x1,y1,width,height);
    else
      g.drawRect(x1,y1,width,height);
  }
  /**
   * When true, regions are spread over sub-lines by DenseRegionLayouter; when false, the sub-lines
   * come from ObjectGetter.toSingleVector.
   */
  boolean doDenseLayout=true;
  public void setDoDenseLayout(boolean dense)
  {
    doDenseLayout=dense;
  }
  //------------------------------------------------------------------------------------------------
  public RegionImageDrawer getDrawer() {
    return new RegionImageDrawer();
  }

  /**
   * Precomputes a layout for the regions present when it is built: the label image, the total
   * height and the boxes of each region. It also records each region's full extent in
   * drawnPositions.
   */
  public class RegionImageDrawer
  {
    BufferedImage label_im;

    public RegionPlot getPlot() {
      return RegionPlot.this;
    }
    Vector<Region1D> indexed_regions=new Vector<Region1D>();
    /**
     * These shadow the plot's own y_start and y_end; paintSlice uses this y_start as the vertical
     * offset of its boxes.
     */
    public int y_start=0;
    public int y_end= 0;

    int height=0;
    public int getHeight()
    {
      return height;
    }

    public BufferedImage getLabelImage()
    {
      return label_im;
    }

    void paintSlice(DGraphics im,int x_start,int x_end)
    {
      //take two coordinates x_start x_end which define a sub-line in the image of the slice
      //paint it.
      for(int i=0;i<regions.size();++i)
      {
        // Regions the constructor never placed have no rectangle and are skipped; the two checks
        // below drop regions lying wholly outside x_start..x_end.
        Rectangle rect=drawnPositions.get(i);
        if(rect==null)
          continue;
        if(rect.getMaxX()<x_start)//left of window
          continue;
        if(rect.getX()>x_end)//right of this window
          continue;
        RegionDecorator deco= decorators.get(i);
        if(deco==null)
        {
          deco=default_decorator;
        }
        // Boxes built by the constructor: one per part for a RegionVector, otherwise the whole
        // region.
        Vector boxes=region2boxes.get(i);
        deco.drawRegions(im,y_start,boxes);
        if(boxes.size()==1)//this region is not broken
        {

        }
      }
    }
    //------------------------------------------------------------------------------------------------
    Vector<Vector<Rectangle>> region2boxes=new Vector<Vector<Rectangle>>();
    /**
     * Each region copy carries its index as object, so the layouter's output can be traced back to
     * the parallel vectors.
     */
    public RegionImageDrawer() {
      for(int i=0;i<regions.size();++i)
      {
        region2boxes.add(new Vector<Rectangle>());
        Region1D r=regions.get(i);
        indexed_regions.add(new Region1D(r.getX1(),r.getX2(),i));
      }


      Vector results= doDenseLayout? DenseRegionLayouter.getDenseLayout(min_space_between_regions, indexed_regions.iterator()):ObjectGetter.toSingleVector(indexed_regions);

      // An empty plot still gets one sub-line of height; 3 sub-lines with region_ywidth 60 give a
      // height of 180.
      int subLinesCount=(results.size()>0)?results.size():1;
      height=region_ywidth*subLinesCount;
      Pair p=ImageUtils.getDrawnTextDimension(f,font_size,new SingleIterator(name),1);
      // The label image is the text width plus 30 pixels wide and as tall as the plot.
      label_im=ImageUtils.getWhiteImage((Integer)p.getFirst()+30,height);
      Graphics2D g2=label_im.createGraphics();
      g2.setColor(Color.BLACK);
      // Centers the text vertically: a height of 60 and a text height of 14 give y_offset 23 and a
      // baseline at 37.
      int y_offset=(int)(0.5*(height-(Integer)p.getSecond()))+ 0;
      if(font_size>0)
        g2.setFont(g2.getFont().deriveFont((float)font_size).deriveFont(Font.BOLD));
      g2.drawString(name,0,y_offset+(Integer)p.getSecond());
      g2.dispose();

      for( int i=0;i<results.size();++i)
      {
        y_offset=i*region_ywidth;
        Vector<Region1D> subLine=(Vector<Region1D>)results.get(i);
        for( Region1D irg:subLine)
        {
          int ind=(Integer)irg.getObject();
          Vector<Rectangle> boxes=region2boxes.get(ind);
          Region1D r=regions.get(ind);
          // Full extent of the region within its sub-line. This is what drawnPositions stores for
          // hit testing, even when the region is split into parts.
          Rectangle maxRect=new Rectangle(r.getX1(),y_offset+Y_SPACER,r.getLength(), region_ywidth-Y_SPACER);
          if(r instanceof RegionVector)
          {
            for(Region1D reg: ((RegionVector<Object>)r).getRegions())
              boxes.add(new Rectangle(reg.getX1(),y_offset+Y_SPACER,reg.getLength(), region_ywidth-Y_SPACER));
          }
          else
          {
            boxes.add(maxRect);
          }
          drawnPositions.set(ind,maxRect);
        }
      }

    }
  }
  /**
   * Finds the region by identity, not by coordinates, and returns where it was last placed, or
   * null.
   */
  protected Rectangle getDrawn(Region1D key)
  {
    for(int i=0;i<regions.size();++i)
      if(key==regions.get(i))
        return drawnPositions.get(i);
    return null;
  }

  public void setFontSize(int fontSize)
  {
    font_size=fontSize;
  }


  /**
   * Uses the same layout as RegionImageDrawer but draws at once. The name goes into g, sized to
   * the text width plus 30; the regions go into g2, sized to the data width and the plot height.
   * Both graphics are disposed here.
   */
  public void drawImages(DGraphics g, DGraphics g2)
  {

    Vector<Region1D> indexed_regions=new Vector<Region1D>();
    for(int i=0;i<regions.size();++i)
    {
      Region1D r=regions.get(i);
      indexed_regions.add(new Region1D(r.getX1(),r.getX2(),i));
    }
    Vector results= doDenseLayout? DenseRegionLayouter.getDenseLayout(min_space_between_regions, indexed_regions.iterator()):ObjectGetter.toSingleVector(indexed_regions);
    int subLinesCount=(results.size()>0)?results.size():1;
    int thisHeight=region_ywidth*subLinesCount;

    if(font_size>0)
      g.setFont(null, font_size);
    int fh = g.getFontHeight();

    g.setSize(g.getTextWidth(name) + 30, thisHeight);
    
    g.setColor(Color.BLACK);
    // Same vertical centering as the drawer, using the font height of g.
    int y_offset=(int)(0.5*(thisHeight-fh))+ 0;
    g.drawString(name,0,y_offset+fh);
    g.dispose();


    // Extra offset handed to the decorators; it stays 0 because y_offset already holds the
    // sub-line position.
    int y_offset2 =0;

    g2.setSize(width,thisHeight);
    for( int i=0;i<results.size();++i)
    {
      y_offset=i*region_ywidth;
      Vector<Region1D> subLine=(Vector<Region1D>)results.get(i);
      for( Region1D irg:subLine)
      {
        int ind=(Integer)irg.getObject();
        RegionDecorator deco= decorators.get(ind);
        if(deco==null)
        {
          deco=default_decorator;
        }
        Region1D r=regions.get(ind);
        Rectangle res =null;
        if(r instanceof RegionVector)
        {
          RegionVector<Region1D> rv=(RegionVector<Region1D>)r;
          Vector<Rectangle> rects=new Vector<Rectangle>();
          for(Region1D reg: (rv).getRegions())
          {
            // Boxes start 2 pixels below the sub-line top, whatever Y_SPACER holds.
            rects.add(new Rectangle(reg.getX1(),y_offset+2,reg.getLength(), region_ywidth-2));
          }
          res = deco.drawRegions(g2,y_offset2,rects);
        }
        else
        {
          Rectangle rect=new Rectangle(r.getX1(),y_offset+2,r.getLength(), region_ywidth-2);
          res = deco.draw(g2,y_offset2,rect);
        }
        // Stores what the decorator returned: the whole rectangle for a plain region, or the span
        // of the parts for a RegionVector. A RegionVector with no parts gets null and can then not
        // be hit.
        drawnPositions.set(ind,res);
      }
    }
    g2.dispose();//this drawing actually goes to main Image!
  }

  /**
   * Renders into two fresh images and returns the label image first and the region image second.
   */
  public Pair<BufferedImage,BufferedImage> getImages()
  {
    ImageGraphics graphics = new ImageGraphics();
    ImageGraphics graphics2 = new ImageGraphics();
    drawImages(graphics, graphics2);
    return new Pair<BufferedImage,BufferedImage>(graphics.getImage(),graphics2.getImage());
  }

  
}
