package genome.reads.gui;

import genome.GenomicRegionVector;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.Region1D;

import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.util.Composer;
import org.zkoss.zul.Label;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Window;

/**
 * Composer of viewer.zul: a viewer for the organism of parameter org with an NGS panel "reads" of
 * the BAM files of parameter bam, showing the gene or region of parameter where (or of the page's
 * box); "open in window" shows the same place in a ZkGenomicViewerWindow. A region with more than
 * one block goes to the window as a region vector. Errors are shown in the page's message label.
 */
public class ViewerPage implements Composer<Window> {

  static final int AROUND = 200;
  static final Pattern REGION = Pattern.compile("(\\S+):(\\d+-\\d+(,\\d+-\\d+)*)");

  ZkGenomicViewer v = new ZkGenomicViewer();
  Label msg;
  String where = null;

  public void doAfterCompose(Window page) {
    msg = (Label) page.getFellow("msg");
    Textbox box = (Textbox) page.getFellow("where");
    String org = Executions.getCurrent().getParameter("org");
    String bams = Executions.getCurrent().getParameter("bam");
    page.getFellow("viewer_div").appendChild(v);
    page.getFellow("showbt").addEventListener("onClick", e -> show(box.getValue()));
    page.getFellow("windowbt").addEventListener("onClick", e -> window(page));
    try {
      v.setOrg(org == null ? "example" : org);
      String[] sp = (bams == null ? "example/genome/reads.bam" : bams).split(",");
      File[] files = new File[sp.length];
      for(int i = 0; i < sp.length; i++) files[i] = new File(sp[i].trim());
      v.addNGSPanel("reads", -1, files);
    } catch(RuntimeException e) {
      msg.setValue(e.getMessage());
      return;
    }
    String w = Executions.getCurrent().getParameter("where");
    if ( w == null ) return;
    box.setValue(w);
    show(w);
  }

  /** the blocks of a region "chr:start-end,start-end..." (inclusive), null for a gene id */
  static GenomicRegionVector parse(String w) {
    Matcher m = REGION.matcher(w.trim());
    if ( !m.matches() ) return null;
    GenomicRegionVector rv = new GenomicRegionVector(w.trim(), m.group(1), true);
    for(String b : m.group(2).split(",")) {
      String[] se = b.split("-");
      rv.addRegion(new Region1D(Integer.parseInt(se[0]), Integer.parseInt(se[1]) + 1));
    }
    return rv;
  }

  void show(String w) {
    try {
      GenomicRegionVector rv = parse(w);
      if ( rv == null ) v.setGene(w.trim(), AROUND);
      else v.setRegion(rv.getChr(), rv.getX1(), rv.getX2() - 1, null);
      v.update();
      where = w;
      msg.setValue("");
    } catch(RuntimeException e) {
      msg.setValue(e.getMessage());
    }
  }

  void window(Window page) {
    if ( where == null ) return;
    ZkGenomicViewerWindow w = new ZkGenomicViewerWindow(v);
    page.appendChild(w);
    GenomicRegionVector rv = parse(where);
    if ( rv == null ) w.setGene(where.trim(), AROUND);
    else if ( rv.getNumRegions() > 1 ) w.setRegionVector(rv, AROUND);
    else w.setRegion(where, rv.getChr(), rv.getX1(), rv.getX2() - 1);
    w.getViewer().update();
    w.doOverlapped();
  }
}
