/*
 * Stores its sources, zoom and region through the setters and draws them in plot. plot clears the
 * row first and shows nothing more until update has given a chromosome. All sources share one
 * vertical scale, the highest count among them. Horizontal placement comes from the shared
 * Zooming's stored pixel positions, which plot reads but does not recompute.
 */
package genome.reads.gui;

import genome.reads.ReadSource;

import java.util.Vector;

import lmu.dv.MultiHeaderedScrollPanes.HeaderAndData;

import org.zkoss.zul.Html;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vlayout;

/**
 * A row of read coverage: for each source the number of reads covering each position of the
 * region, drawn as a line in the source's colour on the zoomed coordinates.
 */
public class NGSPanel {

  /**
   * Source s takes COLORS[s % 6], so a seventh source reuses the first colour.
   */
  static final String[] COLORS = { "#1f77b4", "#d62728", "#2ca02c", "#ff7f0e", "#9467bd", "#8c564b" };

  public String name;
  int height;
  HeaderAndData had;
  GenomicZoomSettings zoom;
  Vector<? extends ReadSource> sources = new Vector<ReadSource>();
  String chr = null;
  int start, end;
  Boolean strand;

  public NGSPanel(String name, int height, HeaderAndData had) {
    this.name = name;
    this.height = height;
    this.had = had;
  }

  public void setZooming(GenomicZoomSettings zoom) {
    this.zoom = zoom;
  }

  public void setSources(Vector<? extends ReadSource> sources) {
    this.sources = sources;
  }

  public void update(String chr, int start, int end, Boolean strand) {
    this.chr = chr;
    this.start = start;
    this.end = end;
    this.strand = strand;
  }

  /** the coverage of chr:start-end, one count per position */
  static int[] getCoverage(ReadSource rs, String chr, int start, int end) {
    // Difference array: +1 at a block's first position and -1 just after its last (blocks are
    // inclusive), then summed; the extra slot takes the -1 of blocks ending at end. Example: start
    // 10, end 14, block 11-12 gives 0,1,0,-1,0,0 and counts 0,1,1,0,0.
    int[] c = new int[end - start + 2];
    for(int[] b : rs.getBlocks(chr, start, end)) {
      if ( b[1] < start || b[0] > end ) continue;
      c[Math.max(b[0], start) - start]++;
      c[Math.min(b[1], end) - start + 1]--;
    }
    for(int i = 1; i < c.length; i++) c[i] += c[i - 1];
    int[] rv = new int[end - start + 1];
    System.arraycopy(c, 0, rv, 0, rv.length);
    return rv;
  }

  public void plot() {
    Vlayout vl = had.clear(name);
    if ( chr == null ) return;
    vl.appendChild(new Label(String.format("%s:%d-%d%s", chr, start, end, strand == null ? "" : strand ? " (+)" : " (-)")));
    Vector<int[]> covs = new Vector<int[]>();
    // Starting at 1 keeps y from dividing by zero when no source has reads.
    int max = 1;
    for(ReadSource rs : sources) {
      int[] c = getCoverage(rs, chr, start, end);
      covs.add(c);
      for(int v : c) max = Math.max(max, v);
    }
    GenomicZoomSettings.Zooming z = zoom.zooming;
    StringBuilder svg = new StringBuilder(String.format("<svg xmlns='http://www.w3.org/2000/svg' width='%d' height='%d'>",
        z.getWidth(), height));
    for(int s = 0; s < covs.size(); s++) {
      String col = COLORS[s % COLORS.length];
      Label l = new Label(sources.get(s).getName());
      l.setStyle("color:" + col);
      vl.appendChild(l);
      // one point per pixel column: the highest coverage drawn there
      svg.append("<polyline fill='none' stroke='").append(col).append("' points='0," + height);
      int[] c = covs.get(s);
      for(int p = 0; p < c.length; ) {
        int px = (int) z.getX(p), m = 0, q = p;
        while(q < c.length && (int) z.getX(q) == px) m = Math.max(m, c[q++]);
        svg.append(String.format(" %d,%d %d,%d", px, y(m, max), (int) z.getX(q), y(m, max)));
        p = q;
      }
      svg.append("'/>");
    }
    vl.appendChild(new Label("max: " + max));
    had.getData().appendChild(new Html(svg.append("</svg>").toString()));
  }

  int y(int v, int max) {
    // Count 0 lands at height and max at 10; e.g. height 100, max 50, v 25 gives 100 - 45 = 55.
    return height - (int) Math.round((height - 10) * v / (double) max);
  }

  /** gives target this panel's sources and height */
  public void transferConfig(NGSPanel target) {
    // target gets the same Vector instance; zoom and region are not passed on.
    target.setSources(sources);
    target.height = height;
  }
}
