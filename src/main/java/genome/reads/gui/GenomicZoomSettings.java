package genome.reads.gui;

import java.util.Vector;

/**
 * Zoom settings shared by the panels of a viewer. The positions of the shown region fall into
 * categories (default, intron, exon: a later category wins where they overlap); each category is
 * drawn with a factor (times the scale that fits the region into width pixels) or with a fixed
 * number of pixels per stretch.
 */
public class GenomicZoomSettings {

  public static final String DEFAULT = "default";

  /** The setting of one category; exactly one of factor and fixed is set. */
  public static class ZoomInfo {
    public String name;
    public Double factor = 1.0;
    public Integer fixed = null;
    public Object obj;

    ZoomInfo(String name, Object obj) {
      this.name = name;
      this.obj = obj;
    }
  }

  public int width = 1000;
  public Vector<ZoomInfo> infos = new Vector<ZoomInfo>();
  public Zooming zooming = new Zooming();

  public GenomicZoomSettings() {
    infos.add(new ZoomInfo(DEFAULT, null));
    infos.add(new ZoomInfo("intron", "intron"));
    infos.add(new ZoomInfo("exon", "exon"));
  }

  ZoomInfo get(String name) {
    for(ZoomInfo zi : infos) {
      if ( zi.name.equals(name) ) return zi;
    }
    throw new IllegalArgumentException("unknown zoom category: " + name);
  }

  public void setZooming(String name, Double factor, Integer fixed) {
    ZoomInfo zi = get(name);
    zi.factor = factor;
    zi.fixed = fixed;
  }

  /** takes the width and the settings of each category from other */
  public void transfer(GenomicZoomSettings other) {
    width = other.width;
    for(ZoomInfo zi : other.infos) setZooming(zi.name, zi.factor, zi.fixed);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("width " + width);
    for(ZoomInfo zi : infos) sb.append(String.format(" %s: %s", zi.name, zi.fixed != null ? zi.fixed + "px" : "x" + zi.factor));
    return sb.toString();
  }

  /** The categories of the region's positions and the pixel position they give. */
  public class Zooming {
    int[] cat = new int[0];
    double[] x = new double[1];

    /** a region of length positions, all default */
    public void reset(int length) {
      cat = new int[Math.max(length, 0)];
      update();
    }

    /** marks the positions from..to (0-based in the region, inclusive) with the category obj */
    public void mark(int from, int to, Object obj) {
      int c = infos.indexOf(get(obj.toString()));
      for(int p = Math.max(from, 0); p <= Math.min(to, cat.length - 1); p++) {
        if ( c > cat[p] ) cat[p] = c;
      }
    }

    /** computes the pixel positions from the marks and the settings */
    public void update() {
      x = new double[cat.length + 1];
      double scale = width / (double) Math.max(cat.length, 1);
      for(int p = 0; p < cat.length; ) {
        int q = p;
        while(q < cat.length && cat[q] == cat[p]) q++;
        ZoomInfo zi = infos.get(cat[p]);
        for(int i = p; i < q; i++) {
          x[i + 1] = x[p] + (zi.fixed != null ? zi.fixed * (i + 1 - p) / (double) (q - p) : zi.factor * scale * (i + 1 - p));
        }
        p = q;
      }
    }

    /** the left pixel of a position (0-based in the region; cat.length gives the right end) */
    public double getX(int pos) {
      return x[Math.max(0, Math.min(pos, x.length - 1))];
    }

    public int getWidth() {
      return (int) Math.ceil(x[x.length - 1] - 1e-6);
    }

    public String getCategoryInfo() {
      int[] n = new int[infos.size()];
      for(int c : cat) n[c]++;
      StringBuilder sb = new StringBuilder();
      for(int i = 0; i < n.length; i++) sb.append(String.format("%s: %d bp ", infos.get(i).name, n[i]));
      return sb.append(getWidth()).append(" px").toString();
    }
  }
}
