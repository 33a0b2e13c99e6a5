/*
 * Opens a closable, sizable window holding its own ZkGenomicViewer in the center of a border
 * layout. The constructor copies the parent viewer's zoom settings, organism and NGS panel
 * configuration into it. Callers then point it at a region, a region vector or a gene, and the
 * title is set to match. Window height follows the viewer's total height plus 20 px.
 */
package genome.reads.gui;

import genome.Gene;
import genome.GenomicRegionVector;

import java.util.Map;

import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Center;
import org.zkoss.zul.North;
import org.zkoss.zul.Window;

public class ZkGenomicViewerWindow extends Window {
  
  /**
   * A separate viewer; only configuration is copied from the parent, not its panels.
   */
  ZkGenomicViewer zkgv = new ZkGenomicViewer();
  Borderlayout bl = new Borderlayout();
  /**
   * Returned by getNorth so callers can fill the top area.
   */
  North n = new North();
  
  public ZkGenomicViewerWindow(ZkGenomicViewer parent) {

    this.setTitle( "genomic region viewer");
    this.setClosable(true);
    this.setSizable(true);
    this.setPosition( "top");
    this.appendChild( bl);
    
    bl.setWidth("100%");
    bl.setHeight("100%");
    bl.appendChild(n);
    
    Center c = new Center();
    bl.appendChild(c);
    c.setStyle( "overflow:auto");
    c.setAutoscroll(true);
    c.setFlex(true);
    c.appendChild(zkgv);
    
    this.setStyle( "overflow:auto");
    
    zkgv.getZoomSettings().transfer( parent.getZoomSettings() );
    
    zkgv.setOrg( parent.org );

    // Each parent NGS panel becomes an empty panel with the same name here, and transferConfig
    // copies its configuration across.
    for( Map.Entry<String, NGSPanel> e : parent.ngs_panels.entrySet() ) {
      NGSPanel np = zkgv.createNGSPanel( e.getKey() );
      NGSPanel old = e.getValue();
      old.transferConfig(np);
    }
    
    zkgv.setHeaderWidth(300);
    zkgv.setHeight(300, ZkGenomicViewer.ANNOT_PANEL_NAME);
    zkgv.setDataWidth(1300);
    
    this.setWidth("1100px");
    // e.g. a total viewer height of 600 gives "620px".
    this.setHeight(zkgv.getTotalHeight() + 20 + "px" );
    
  }
  
  public void setSizes( int header, int data, int window_height) {
    zkgv.setHeaderWidth(header);
    zkgv.setDataWidth(data);
    zkgv.setAllHeights(window_height);
    this.setHeight(zkgv.getTotalHeight() + 20 + "px" );
  }
  
  public North getNorth() {
    return n;
  }
  
  public AnnotationPanel getAnnotPanel() {
    return (AnnotationPanel)zkgv.getAnnotPanel(zkgv.ANNOT_PANEL_NAME);
  }
  
  /**
   * The strand passed is always true, and gene centering is switched off.
   */
  public void setRegion( String title, String chr, int start, int end) {
    zkgv.setRegion(chr, start, end, true);
    AnnotationPanel ap = (AnnotationPanel)zkgv.getAnnotPanel(zkgv.ANNOT_PANEL_NAME);
    ap.setNoGeneCentered(true);
    this.setTitle( title );
  }
  
  /**
   * Start is clamped at 0; the title reads like "id chr1(+) 100-200 (...)", with '-' for the
   * reverse strand.
   */
  public void setRegionVector( GenomicRegionVector grv, int around ) {
    zkgv.setRegion( grv.getChr(), 
        Math.max( grv.getX1()-around, 0), 
        grv.getX2()+around, 
        grv.getStrand() );
    
    AnnotationPanel ap = (AnnotationPanel)zkgv.getAnnotPanel(zkgv.ANNOT_PANEL_NAME);
    ap.setTargetRegionVector(grv);
    ap.setNoGeneCentered(true);
    this.setTitle( String.format( "%s %s(%c) %d-%d (%s)",grv.getId(), 
        grv.getChr(), (grv.getStrand()?'+':'-'), grv.getX1(), grv.getX2(), ""+grv) );
    
  }
  
  /**
   * The viewer throws when no organism is set or the gene is unknown.
   */
  public void setGene( String id, int around ) {
    Gene g = zkgv.setGene(id, around);
    if ( g == null ) return;
    this.setTitle( String.format( "gene: %s chr: %s(%c) type: %s", g.id, g.chr, (g.strand?'+':'-'), g.biotype ));
  }
  
  public ZkGenomicViewer getViewer() {return zkgv;}
  
}
