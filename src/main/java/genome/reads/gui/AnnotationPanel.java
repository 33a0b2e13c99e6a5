/*
 * Draws the annotation row of the viewer. update(chr, start, end) fetches the genes of the window,
 * update(panels) marks exon and intron stretches as offsets from the window start in the shared
 * zooming, and render builds an SVG whose x positions come from that zooming, so marking comes
 * first.
 */
package genome.reads.gui;

import genome.CodingExon;
import genome.Exon;
import genome.Gene;
import genome.GenomicRegionVector;
import genome.Organism;
import genome.Transcript;

import java.util.Collection;
import java.util.TreeMap;
import java.util.Vector;

import lmu.utils.Region1D;

import org.zkoss.zul.Html;
import org.zkoss.zul.Label;
import org.zkoss.zul.Vlayout;

/**
 * The genes and transcripts of the organism's annotation in the region, one row per transcript
 * (exons as boxes, coding parts higher), the target gene in red and a target region vector in a
 * row of its own. With a target gene and gene centering (the default) only the target's exons and
 * introns are marked for the zooming, otherwise those of all genes shown.
 */
public class AnnotationPanel extends AnnotPanel {

  /**
   * Pixel height of one drawn row; render adds it per transcript and once for the target row.
   */
  static final int ROW = 24;

  Organism org;
  Gene target = null;
  GenomicRegionVector target_rv = null;
  boolean no_gene_centered = false;
  Vector<Gene> genes = new Vector<Gene>();

  public AnnotationPanel(String name, Organism org) {
    super(name);
    this.org = org;
  }

  public void setOrganism(Organism org) {
    this.org = org;
  }

  public void setTargetGene(Gene g) {
    target = g;
  }

  public void setNoGeneCentered(boolean b) {
    no_gene_centered = b;
  }

  public void setTargetRegionVector(GenomicRegionVector rv) {
    target_rv = rv;
  }

  @Override
  public void update(String chr, int start, int end) {
    super.update(chr, start, end);
    // Without an organism the gene list is emptied instead of keeping the previous region's genes.
    genes = org == null ? new Vector<Gene>() : org.getAnnot().getGenes(chr, start, end);
  }

  @Override
  public void update(Collection<NGSPanel> ngs_panels) {
    GenomicZoomSettings.Zooming z = zoom.zooming;
    for(Gene g : genes) {
      // With a target and gene centering, other genes add no marks.
      if ( target != null && !no_gene_centered && !g.equals(target) ) continue;
      for(Transcript t : g.transcripts.values()) {
        Vector<Exon> ex = sorted(t.exons);
        for(int i = 0; i < ex.size(); i++) {
          z.mark(ex.get(i).abs_start - start, ex.get(i).abs_end - start, "exon");
          // The intron lies between consecutive exons: with window start 100, an exon ending at
          // 200 and the next starting at 301 mark offsets 101 to 200.
          if ( i > 0 ) z.mark(ex.get(i - 1).abs_end + 1 - start, ex.get(i).abs_start - 1 - start, "intron");
        }
      }
    }
    if ( target_rv != null ) {
      // Region ends are exclusive, hence the -1 for the last base.
      for(Region1D r : target_rv.getRegions()) z.mark(r.getX1() - start, r.getX2() - 1 - start, "exon");
    }
  }

  /** the exons by genomic start */
  static Vector<Exon> sorted(Collection<? extends Exon> exons) {
    TreeMap<Integer, Exon> tm = new TreeMap<Integer, Exon>();
    // Keyed by start, so of exons sharing a start only the last one put is kept.
    for(Exon e : exons) tm.put(e.abs_start, e);
    return new Vector<Exon>(tm.values());
  }

  @Override
  public void render() {
    Vlayout vl = had.clear(name);
    if ( chr == null ) return;
    vl.appendChild(new Label(String.format("%s:%d-%d, %d genes", chr, start, end, genes.size())));
    if ( target != null ) vl.appendChild(new Label(target.getSymbol() + ": " + target.getBasicInfo()));
    if ( target_rv != null ) vl.appendChild(new Label("target: " + target_rv.getId()));
    StringBuilder svg = new StringBuilder();
    int y = 0;
    if ( target_rv != null ) {
      // Index 0 requires the target to have at least one region.
      svg.append(text(target_rv.getRegions()[0].getX1(), y, "target " + target_rv.getId()));
      for(Region1D r : target_rv.getRegions()) svg.append(box(r.getX1(), r.getX2() - 1, y + 11, 12, "#ff7f0e"));
      y += ROW;
    }
    for(Gene g : genes) {
      String col = g.equals(target) ? "#d62728" : "#1f4e9a";
      // Copying into a TreeMap lists transcripts by id, giving a stable row order.
      for(Transcript t : new TreeMap<String, Transcript>(g.transcripts).values()) {
        Vector<Exon> ex = sorted(t.exons);
        if ( ex.isEmpty() ) continue;
        int x1 = ex.firstElement().abs_start, x2 = ex.lastElement().abs_end;
        svg.append(text(x1, y, String.format("%s %s (%c)", g.getSymbol(), t.id, g.strand ? '+' : '-')));
        // The line runs from the first exon's start to one past the last exon's end, through the
        // middle of the 8-pixel exon boxes (y+13 to y+21).
        svg.append(String.format("<line x1='%.1f' x2='%.1f' y1='%d' y2='%d' stroke='%s'/>", x(x1), x(x2 + 1), y + 17, y + 17, col));
        for(Exon e : ex) svg.append(box(e.abs_start, e.abs_end, y + 13, 8, col));
        if ( t.protein != null ) {
          // Coding exons are drawn taller (12 pixels from y+11) over the exon boxes.
          for(CodingExon ce : t.protein.coding_exons) svg.append(box(ce.abs_start, ce.abs_end, y + 11, 12, col));
        }
        y += ROW;
      }
    }
    had.getData().appendChild(new Html(String.format("<svg xmlns='http://www.w3.org/2000/svg' width='%d' height='%d'>%s</svg>",
        zoom.zooming.getWidth(), y + 4, svg)));
  }

  double x(int pos) {
    return zoom.zooming.getX(pos - start);
  }

  String box(int from, int to, int y, int h, String col) {
    // to+1 turns the inclusive end into the right edge; the width of at least 1 pixel keeps
    // single-base features visible.
    return String.format("<rect x='%.1f' y='%d' width='%.1f' height='%d' fill='%s'/>", x(from), y, Math.max(1, x(to + 1) - x(from)), h, col);
  }

  String text(int pos, int y, String s) {
    // The x is at least 2, so labels of features starting before the window stay on the panel.
    return String.format("<text x='%.1f' y='%d' font-size='10' font-family='sans-serif'>%s</text>", Math.max(2, x(pos)), y + 9, s);
  }
}
