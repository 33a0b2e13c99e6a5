package genome.reads.gui;

import java.util.Collection;

import lmu.dv.MultiHeaderedScrollPanes.HeaderAndData;

/**
 * A viewer row drawn from annotation. update(chr, start, end) takes the region, update(panels)
 * marks the panel's regions in the zooming before it is computed, render draws the row.
 */
public abstract class AnnotPanel {

  public String name;
  HeaderAndData had;
  GenomicZoomSettings zoom;
  String chr = null;
  int start, end;

  public AnnotPanel(String name) {
    this.name = name;
  }

  public void setContainer(HeaderAndData had) {
    this.had = had;
  }

  public void setZoom(GenomicZoomSettings zoom) {
    this.zoom = zoom;
  }

  public void update(String chr, int start, int end) {
    this.chr = chr;
    this.start = start;
    this.end = end;
  }

  public abstract void update(Collection<NGSPanel> ngs_panels);

  public abstract void render();
}
