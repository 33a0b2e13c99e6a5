/*
 * Runs a scrollable multi-panel genome browser on top of MultiHeaderedScrollPanes. The constructor
 * creates the annotation panel; more annotation panels and named NGS read panels are registered by
 * unique name, each getting a header/data container from add and sharing one GenomicZoomSettings.
 * setRegion stores the chromosome window, resets zooming to its length and passes it to every
 * panel; update then feeds the NGS panels to the annotation panels, updates zooming, renders
 * annotation and plots reads before the base update. On the first setRegion a toolbar button is
 * added that opens a popup for editing the zoom settings.
 */
package genome.reads.gui;

import config.ConfigManager;

import genome.Gene;
import genome.Organism;
import genome.reads.BAMSource;
import genome.reads.CachedReadInfoSource;
import genome.reads.ReadSource;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import lmu.dv.MultiHeaderedScrollPanes;
import lmu.dv.ZkossUtils;
import lmu.utils.CollectionIterator;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;

import org.zkoss.zk.ui.event.CheckEvent;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Div;
import org.zkoss.zul.Doublebox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Toolbarbutton;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class ZkGenomicViewer extends MultiHeaderedScrollPanes {
  
  public Logger log = LogConfig.getLogger();

  Organism org;
  String chr = null;
  /**
   * Both are -1 until setRegion is called.
   */
  int start = -1, end = -1;
  
  /**
   * Handed to every panel, so a change here affects all of them.
   */
  GenomicZoomSettings zoom_settings = new GenomicZoomSettings();

  public GenomicZoomSettings getZoomSettings() {
    return zoom_settings;
  }
  
  public ZkGenomicViewer() {
    super();
    // Registered through addAnnotPanel, so getAnnotPanel(ANNOT_PANEL_NAME) returns this same
    // panel.
    addAnnotPanel(annot_panel = new 
        AnnotationPanel(ANNOT_PANEL_NAME, null));
  }
  
  public static final String ANNOT_PANEL_NAME = "annotation";
  public static final String PEAK_PANEL_NAME = "peaks";
  
  AnnotationPanel annot_panel = null;
  PeakDetectorPanel peaks_panel = null;
  
  public void setOrg( Organism org ) {
    this.org = org;
    annot_panel.setOrganism(org);
  }

  public void setOrg(String name) {
    setOrg( ConfigManager.getGenomicOrganism( name, true ));
  }
  
  Popup zoomPopup = new Popup();
  
  /**
   * One row per zoom entry: a checkbox and value for a zoom factor, and a checkbox and value for a
   * fixed setting, used as two exclusive modes.
   */
  class ZSItem extends Div {
    
    Checkbox factorCB = new Checkbox(), fixCB = new Checkbox();
    Doublebox factorV = new Doublebox();
    Intbox fixV = new Intbox();
    GenomicZoomSettings.ZoomInfo zs;
    
    ZSItem( GenomicZoomSettings.ZoomInfo zs) {
      this.zs = zs;
      appendChild( new Label( zs.name));
      appendChild( factorCB);
      appendChild( factorV);
      appendChild( fixCB);
      appendChild( fixV);
      // With only one of factor and fixed set, only its checkbox is checked and the other value
      // box is disabled.
      if ( zs.factor != null ) {
        factorCB.setChecked(true);
        factorV.setValue(zs.factor);
        fixV.setDisabled(true);
      }
      if ( zs.fixed != null ) {
        fixCB.setChecked(true);
        factorV.setDisabled(true);
        fixV.setValue(zs.fixed);
      }
      
      // Checking the factor box selects factor mode; unchecking it selects fixed mode.
      factorCB.addEventListener( "onCheck", 
          e -> {update(((CheckEvent)e).isChecked());});
      // The inverse of the factor box: checking fixed selects fixed mode, unchecking it selects
      // factor mode.
      fixCB.addEventListener( "onCheck", 
          e -> {update(!((CheckEvent)e).isChecked());});
      
    }
    
    void update( boolean factor ) {
      factorCB.setChecked(factor);
      fixCB.setChecked(!factor);
      
      fixV.setDisabled(factor);
      factorV.setDisabled(!factor);
    }
    
    /**
     * Writes the chosen mode's value into the entry and nulls the other; entries without an obj
     * are stored under "default", others under their name.
     */
    public void save() {
      if ( factorCB.isChecked() ) {
        zs.fixed = null;
        zs.factor = factorV.getValue();
      } else {
        zs.factor = null;
        zs.fixed = fixV.getValue();
      }
      
      if ( zs.obj == null ) {
        ZkGenomicViewer.this.getZoomSettings().setZooming("default", zs.factor, zs.fixed);  
      } else {
        ZkGenomicViewer.this.getZoomSettings().setZooming(zs.name, zs.factor, zs.fixed);
      }
    }
    
  }

  /**
   * Built from zoom_settings.infos as they are when the window is created; saving stores every
   * row, redraws the viewer and closes the popup.
   */
  class ZoomWindow extends Window {
    
    Vector<ZSItem> zsitems = new Vector<ZSItem>();
    
    public ZoomWindow() {
      this.setClosable(true);
      Vlayout vl = new Vlayout();
      this.appendChild(vl);
      for( GenomicZoomSettings.ZoomInfo zi : zoom_settings.infos ) {
        ZSItem zsi = new ZSItem(zi);
        zsitems.add(zsi);
        vl.appendChild(zsi);
      }
      Button b = new Button( "save");
      b.addEventListener( "onClick", e -> save());
      vl.appendChild(b);
    }
    
    public void save() {
      for( ZSItem zsi : zsitems ) {
        zsi.save();
      }
      
      ZkGenomicViewer.this.update();
      zoomPopup.close();
    }
  }

  /**
   * Gives the display name for a read file.
   */
  public static interface FileNameMapper {
    public String getName(File f);
  }
  
  /**
   * Clears the popup and builds a fresh ZoomWindow, so it shows the current settings, opened at
   * the pointer by the menu.
   */
  public void zoomMenu() {
    ZkossUtils.removeChildren(zoomPopup);
    zoomPopup.open( getMenu(), "at_pointer");
    zoomPopup.appendChild( new ZoomWindow() );
    zoomPopup.open( getMenu(), "at_pointer");
  }
  
  boolean menu_inited = false;
  
  void initMenu() {

    // The button and popup are added to the menu only once, however often setRegion runs.
    if ( menu_inited ) return;

    Toolbarbutton tbb = new Toolbarbutton( "zoom settings");
    getMenu().appendChild(tbb);
    getMenu().appendChild(zoomPopup);
    
    tbb.addEventListener( "onClick", 
        e -> zoomMenu());
    
    menu_inited = true;
  }
  
  public Region1D getRegion() {
    return new Region1D<Integer>( start, end );
  }

  /**
   * Stores the region, resets zooming to its inclusive length (e.g. 1000 to 1999 gives 1000), then
   * updates every panel; NGS panels also get the strand. Drawing happens later in update.
   */
  public void setRegion(String chr, int start, int end, Boolean strand) {
    this.chr = chr;
    this.start = start;
    this.end = end;
    
    log.info( "set data length: %d zooming: %s", end-start+1, zoom_settings);
    log.info( "setRegion invoked by: %s", ExceptionManager.logCallerStack());
    
    zoom_settings.zooming.reset( end-start+1);
    initMenu();
    
    for( NGSPanel np : ngs_panels.values()) { np.update(chr, start, end, strand);}
    for( AnnotPanel ap : annot_panels.values()) { ap.update(chr, start, end);}
    
    // annot_panel is also in annot_panels, so after the loop it is updated again once its target
    // gene is cleared.
    annot_panel.setTargetGene( null );
    annot_panel.update( chr, start, end );
                
  }
  
  public NGSPanel getNGSPanel( String id ) {
    return ngs_panels.get(id);
  }
  
  /**
   * Throws when no organism is set or the gene is unknown; start is clamped at 0, e.g. gene start
   * 500 with around 1000 gives 0. The target gene is set after setRegion because setRegion clears
   * it.
   */
  public Gene setGene( String gene, int around) {
    if ( org == null ) throw new RuntimeException( "organism not yet set!" );
    Gene g = org.getAnnot().getGene(gene);
    if ( g == null ) throw new RuntimeException( "gene "+gene+" unknown in  "+org.getName());
    setRegion(g.chr,
        Math.max( g.start - around, 0),
        g.end +around, 
        g.strand );
    annot_panel.setTargetGene(g);
    return g;
  }

  /**
   * Panels keyed by name; the add methods reject a name already present.
   */
  HashMap<String, NGSPanel> ngs_panels = new HashMap<String, NGSPanel>();
  HashMap<String, AnnotPanel> annot_panels = new HashMap<String, AnnotPanel>();

  public AnnotPanel getAnnotPanel( String id ) {
    return annot_panels.get(id);
  }

  /**
   * Creates an NGS panel with no read sources.
   */
  public NGSPanel createNGSPanel( String panel_name ) {
    return addNGSPanel( panel_name );
  }
  
  public NGSPanel addNGSPanel( String panel_name, ReadSource... srcs) {
    return addNGSPanel(panel_name, new CollectionIterator<ReadSource>( srcs));
  }
  
  public AnnotPanel addAnnotPanel( AnnotPanel panel ) {
    if ( annot_panels.containsKey(panel.name) ) 
      throw new FRuntimeException( "annot panel with name %s already there", panel.name);
    // The base class creates the header and data container for this name.
    HeaderAndData had = add( panel.name );
    panel.setContainer(had);
    panel.setZoom(zoom_settings);
    annot_panels.put( panel.name, panel);
    return panel;
  }
  
  public NGSPanel addNGSPanel( String panel_name, Iterator<ReadSource> srcs) {
    if ( ngs_panels.containsKey(panel_name) ) 
      throw new FRuntimeException( "ngs panel with name %s already there", panel_name);
    HeaderAndData had = add( panel_name );
    // Each read source is wrapped in a CachedReadInfoSource, and the container gets a height of
    // 230px.
    NGSPanel np = new NGSPanel( panel_name, 200, had );
    had.setHeight("230px");
    np.setZooming( getZoomSettings() );
    np.setSources( ObjectGetter.map( srcs, rs-> new CachedReadInfoSource(rs)));
    ngs_panels.put( np.name, np);
    return np;
  }
  
  public static class PathPartGetter implements FileNameMapper {
    int pos;
    public PathPartGetter( int p ) {pos = p;}
    public String getName(File f) {
      // The separator is quoted so a backslash isn't read as a regex. A negative pos counts from
      // the end: for /data/s1/reads.bam, -2 gives "s1", while 0 gives the empty part before the
      // leading separator; an index out of range throws.
      String[] sp = f.getAbsolutePath().split( Pattern.quote(File.separator));
      if ( pos < 0 ) return sp[sp.length+pos];
      else return sp[pos];
    }
  }
  
  /**
   * One BAMSource per file, named by name_getter.
   */
  public NGSPanel addNGSPanel( String panel_name, FileNameMapper name_getter, File... files) {
    Vector<ReadSource> srces = ObjectGetter.map(files, f-> 
      new BAMSource(f, name_getter.getName(f)) );
    return addNGSPanel(panel_name, srces.iterator());
  }

  public NGSPanel addNGSPanel(String panel_name, int filepath_pos, File... files ) {
    return addNGSPanel(panel_name, new PathPartGetter(filepath_pos), files );
  }
  
  public NGSPanel addNGSPanel(String panel_name, File pathes_file, int filepath_pos ) {
    return addNGSPanel( panel_name, new PathPartGetter(filepath_pos)
          , FileUtils.readPaths( pathes_file).toArray( new File[0] ));
  }

  /**
   * Reads a name column and a file column from a table; the map is keyed by file, and since a
   * HashMap keeps no order, the sources need not follow the file's row order.
   */
  public NGSPanel addNGSPanel(String panel_name, File pathes_file, 
      String separator, int name_field, int file_field, boolean got_header ) {
    Vector<String[]>  sps = FileUtils.readCols(got_header, pathes_file, null, separator, 
        new int[]{name_field, file_field});
    HashMap<File, String> f2n = ObjectGetter.buildMap(sps, sp-> new File( sp[1]), sp-> sp[0]);
    File[] files = f2n.keySet().toArray( new File[0]);
    return addNGSPanel( panel_name, f-> f2n.get(f), files);    
  }
  
  /**
   * Any exception is caught and only its stack trace logged, so a failing panel leaves the drawing
   * partly done without reaching the caller.
   */
  @Override
  public void update() {
    
    log.info("update started");
    
    try {
      log.info( "start updating annot panels");
      for( AnnotPanel ap : annot_panels.values()) { ap.update( ngs_panels.values());}
      
      
      log.info( "zooming: %s info: %s", zoom_settings, zoom_settings.zooming.getCategoryInfo());  
      zoom_settings.zooming.update();
      
      log.info( "start render annot panels");
      for( AnnotPanel ap : annot_panels.values()) { ap.render();}
      
      log.info( "start plot ngs panels");
      for( NGSPanel np : ngs_panels.values()) { np.plot();}
      
      super.update();
    } catch ( Exception e ) {
      log.info( ExceptionManager.getStackTrace(e));
    }
  }

  public Window getRegionWindow( String chr, int start, int end, int around, Boolean strand ) {
    
    return null;
  }
  
}
