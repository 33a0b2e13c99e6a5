/*
 * Shows one sequencing run directory in a ZK window. setDir checks the directory, reads its run
 * info file and looks up the organism by taxid. It then fills a ReadClassification with read
 * statistics and with untrimmed and trimmed alignment statistics, and builds a summary from it.
 * The page widgets (info and quality divs, method menus, read tree) are only looked up in
 * onCreate, so any reset requested earlier is queued in a TaskDelayer and replayed there. reset
 * rebuilds the editable info form, the fastqc links and the method menus, and draws the DAG. Menu
 * clicks load a method's statistics once, guarded by per-method sets, and redraw the tree; save
 * rewrites the info file and calls reset.
 */
package genome.reads.gui;

import config.ConfigManager;

import genome.Organism;
import genome.reads.RNASeqBasicInfo;
import genome.reads.ReadClassification;
import genome.reads.RunDirInfo;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.dv.ZkossUtils;
import lmu.dv.tree.BitSetDAG;
import lmu.utils.DataHeader;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.TaskDelayer;

import org.zkoss.zul.A;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.Window;

public class RunView extends Window {

  Logger log = LogConfig.getLogger();

  /**
   * Turned true in onCreate, once the divs are looked up; reset checks it to decide between
   * running now and queuing itself in td.
   */
  boolean inited = false;
  /**
   * Holds reset calls made before onCreate; onCreate runs them after all widgets are assigned.
   */
  TaskDelayer td = new TaskDelayer();

  RNASeqBasicInfo info;
  ReadClassification rc;
  RunDirInfo rundirInfo = new RunDirInfo();
  /**
   * Built at the end of setDir from rc, after all read and alignment statistics have been added.
   */
  RunDirInfo.SummarizedInfo summary = null;
  
  File rundir = null;
  public File getRunDir() {
    return rundir;
  }

  /**
   * Throws FRuntimeException when f is null, missing or not a directory, when the run info file is
   * absent, or when no organism matches the taxid; on success rc holds every configured method's
   * statistics.
   */
  public void setDir(File f) {
    if ( f == null || !f.exists() || !f.isDirectory()) {
      throw new FRuntimeException( "invalid run dir: " + f + " expecting existing directory");
    }
    rundir = f;
    File runinfo = new File( rundir, rundirInfo.rnaseqinfo_file);
    if ( !runinfo.exists() ) {
      throw new FRuntimeException( "cannot find %s in %s", rundirInfo.rnaseqinfo_file, rundir.getAbsolutePath());
    }
    info = new RNASeqBasicInfo( runinfo);
    Organism org = ConfigManager.getGenomicOrganism( info.taxid);
    if ( org == null ) {
      throw new FRuntimeException( "unknown organism with taxid: %d", info.taxid);
    }
    log.info( "will load info %s n: %s", info, info.number_reads );
    
    // A fresh classification named after the directory, so statistics from a previously shown
    // directory are dropped.
    rc = new ReadClassification( org, f.getName());
    // Clearing the flags first keeps the loads below from being skipped because of a previous
    // directory.
    readstat_loaded = false;
    raw_loaded.clear();
    ali_loaded.clear();
    // update_tree is false here because readtree may not exist yet; the tree is drawn once by
    // reset.
    loadReadStatistics( false);
    for( String rm : rundirInfo.raw_methods ) {
      loadUntrimmed( rm, false );
    }
    for( String m : rundirInfo.methods ) {
      loadTrimmed( m, false );
    }
    summary = new RunDirInfo.SummarizedInfo( rc );
    // reset clears the loaded flags set by the loads above, so a later menu click on a method
    // calls into rc again. reset draws the tree, so it waits for onCreate like the rest.
    reset();
  }
  
  /**
   * Redraws the tree from rc's current DAG without loading anything; readtree is only set in
   * onCreate.
   */
  public void loadAll() {
    readtree.setDAG(rc.getDAG());
  }
  
  boolean readstat_loaded = false;

  /**
   * Adds the fw and rw statistics files to rc; repeat calls do nothing until setDir or reset
   * clears the flag. With update_tree true, onCreate must have run.
   */
  public void loadReadStatistics(boolean update_tree) {

    if ( readstat_loaded ) return;
    
    rc.setReadStatistics(
        new File(rundir, rundirInfo.fw_info), 
        new File(rundir, rundirInfo.rw_info) );
    
    readstat_loaded = true;
    if (!update_tree) return;
    
    readtree.setDAG(rc.getDAG());
  }

  public RNASeqBasicInfo getBasicInfo() {
    return info;
  }

  public RunDirInfo.SummarizedInfo getSummary() {
    return summary;
  }
  
  /**
   * Method names whose untrimmed alignment statistics are already in rc.
   */
  HashSet<String> raw_loaded = new HashSet<String>();
  /**
   * Method names whose trimmed alignment and gene statistics are already in rc.
   */
  HashSet<String> ali_loaded = new HashSet<String>();
  
  public void loadUntrimmed( String method, boolean update_tree ) {
    if ( raw_loaded.contains(method) ) return;
    // Untrimmed file name is method + raw_suffix + aligner_xml_suffix; the true flag marks
    // untrimmed data and no gene file is passed.
    File aligner = new File(rundir, method + rundirInfo.raw_suffix + rundirInfo.aligner_xml_suffix);
    rc.addAlignmentStatistics( method, true, aligner, 
        rundirInfo.getIndex(aligner), null, null);
    raw_loaded.add( method );
    
    if ( !update_tree ) return;
    
    readtree.setDAG(rc.getDAG());
  }

  public void loadTrimmed( String method, boolean update_tree ) {
    if ( ali_loaded.contains(method) ) return;
      // Trimmed runs pass both the aligner XML and the gene XML, each with its index, and the
      // false flag.
      File aligner = new File(rundir, method + rundirInfo.aligner_xml_suffix);
      File genes = new File(rundir, method + rundirInfo.gene_xml_suffix);
      rc.addAlignmentStatistics( method, false, 
                                 aligner, rundirInfo.getIndex(aligner), 
                                 genes, rundirInfo.getIndex(genes));
      ali_loaded.add( method );
      
      if ( !update_tree ) return;
      
      readtree.setDAG(rc.getDAG());
  }
  
  public void loadIntergenicGeneTable(String method) {
    File f = new File(rundir, method + rundirInfo.intergenictable_suffix);
    showTable(f);
  }
  
  public void loadGeneTable(String method) {
    File f = new File(rundir, method + rundirInfo.genetable_suffix);
    showTable(f);
  }
  
  /**
   * Opens a closable window on the page with the tab-separated table f: its header and its rows.
   */
  void showTable(File f) {
    // Visible headers become the columns, and each row's cells are looked up by the same header
    // names, so cells line up with their columns.
    DataTable<ObjectGetter> dt = DataTable.readFile(f);
    Window w = new Window( rundir.getName() + ": " + f.getName(), "normal", true);
    w.setPosition( "center");
    Grid g = new Grid();
    w.appendChild(g);
    g.appendChild(new Columns());
    g.appendChild(new Rows());
    for( DataHeader h : dt.header.getVisibleHeaders() ) {
      g.getColumns().appendChild(new Column(h.getName()));
    }
    for( int i = 0; i < dt.getSize(); i++ ) {
      Row r = new Row();
      g.getRows().appendChild(r);
      for( DataHeader h : dt.header.getVisibleHeaders() ) {
        // String concatenation turns a missing value into the text "null".
        r.appendChild(new Label("" + dt.getDataAt(i).get(h.getName())));
      }
    }
    // Added as a child of this window and shown overlapped, so it floats above the run view.
    appendChild(w);
    w.doOverlapped();
  }
  
  /**
   * Writes the edited src, paired, strand specific and trim values into the run info file, keeping
   * its other lines, and reloads the info from it.
   */
  void save() {
    File f = new File( rundir, rundirInfo.rnaseqinfo_file);
    // Insertion order decides the order of keys appended below when the file lacks them: paired,
    // strand_specific, fw_trim, rw_trim, src.
    LinkedHashMap<String, String> edited = new LinkedHashMap<String, String>();
    edited.put("paired", "" + paired.isChecked());
    edited.put("strand_specific", "" + strandspec.isChecked());
    // Trim pairs are written as "first,second", e.g. boxes 3 and 0 give "3,0".
    edited.put("fw_trim", fw_fw_trim.intValue() + "," + fw_rw_trim.intValue());
    edited.put("rw_trim", rw_fw_trim.intValue() + "," + rw_rw_trim.intValue());
    edited.put("src", srcbox.getValue());
    Vector<String> lines = new Vector<String>();
    for( String l : FileUtils.getLines(f) ) {
      // Key is the text before the first tab, trimmed; e.g. "paired\ttrue" gives "paired", and a
      // line without a tab is its own key.
      String k = l.split("\t", 2)[0].trim();
      // remove makes only the first line with an edited key get replaced; later lines with that
      // key stay as they were.
      lines.add( edited.containsKey(k) ? k + "\t" + edited.remove(k) : l );
    }
    edited.forEach((k, v) -> lines.add(k + "\t" + v));
    // The whole file is read into lines before it is overwritten here.
    PrintWriter pw = FileUtils.getWriter(f);
    lines.forEach(pw::println);
    pw.close();
    // Reloaded from disk so the form shows the values as RNASeqBasicInfo parses them.
    info = new RNASeqBasicInfo( f);
    reset();
  }
  
  Div info_div;
  Div qual_div;
  
  Menupopup untrimmed_m, trimmed_m, genetable_m, intergenic_m, analysis_m;
  BitSetDAG readtree;
  
  /**
   * Recreated by every reset; save reads their current values.
   */
  Checkbox paired, strandspec;
  Textbox srcbox;
  Intbox fw_fw_trim, fw_rw_trim, rw_fw_trim, rw_rw_trim;
  
  /**
   * Appends a label and an Intbox holding value to parent and returns the box.
   */
  Intbox getIntBox( Hbox parent, String label, int value ) {
    parent.appendChild(new Label( label));
    Intbox ib = new Intbox();
    ib.setValue(value);
    parent.appendChild(ib);
    return ib;
  }
  
  Button saveBt;
  
  void reset() {
    // Before onCreate the divs and menus are null, so the call is queued and replayed by td.run.
    if(!inited) {
      td.add(() -> reset());
      return;
    }
    
    // Old children are removed first so repeated resets don't stack duplicate forms and links.
    ZkossUtils.removeChildren(info_div);
    ZkossUtils.removeChildren(qual_div);

    try {
      A a = 
          new A( "fastqc (fw)");
         // Link to the fw fastqc report as a file URL; the target name per run and direction opens
         // each report in its own browser window.
         a.setHref( "" + new File( rundir, "fastqc/fw_fastqc/fastqc_report.html").toURI().toURL());
      a.setTarget( rundir.getName() + "_fw");
      
      qual_div.appendChild(a);

      // The rw report link is only added for paired-end runs.
      if (info.paired) {
        a = 
          new A( "fastqc (rw)");
           a.setHref( "" + new File( rundir, "fastqc/rw_fastqc/fastqc_report.html").toURI().toURL());
        a.setTarget( rundir.getName() + "_rw");
        qual_div.appendChild(a);
      }
    } catch(MalformedURLException me) {
      throw new FRuntimeException( "internal error (url format): %s while setting fastqc links", me, me.getMessage());
    }

    readstat_loaded = false;
    raw_loaded.clear();
    ali_loaded.clear();
    log.info( "reset infos " );
    
    Vlayout vl = new Vlayout();
    info_div.appendChild(vl);
    Hbox h = new Hbox();
    vl.appendChild(h);
    
    String lengthinfo = "fw length: " + info.fw_length;
    if ( info.paired ) lengthinfo += " rw length: " + info.rw_length;
    // Reads are shown in millions with two decimals, e.g. 12,345,678 reads gives "12.35 Mio
    // reads".
    h.appendChild( new Label( 
        String.format( "%s org: %s %2.2f Mio reads (%s)", rundir.getName(), info.orgname, info.number_reads/1000000.0, 
            lengthinfo)) );

    vl.appendChild(h = new Hbox());
    h.appendChild( new Label("src: "));
    h.appendChild( srcbox = new Textbox());

    srcbox.setValue(info.src);
    
    vl.appendChild(h = new Hbox());
    h.appendChild( paired= new Checkbox("paired-end"));
    paired.setChecked( info.paired );
    h.appendChild(strandspec = new Checkbox("strand specific"));
    strandspec.setChecked( info.strand_specific );

    vl.appendChild(h = new Hbox());
    h.appendChild( new Label("fw trims:"));
    fw_fw_trim = getIntBox( h, "fw", info.fw_trim.getFirst());
    fw_rw_trim = getIntBox( h, "rw", info.fw_trim.getSecond());

    vl.appendChild(h = new Hbox());
    h.appendChild( new Label("rw trims:"));
    rw_fw_trim = getIntBox( h, "fw", info.rw_trim.getFirst());
    rw_rw_trim = getIntBox( h, "rw", info.rw_trim.getSecond());
    
    vl.appendChild(saveBt = new Button("save changes"));
    saveBt.addEventListener("onClick", e -> save());
    
    // Menus are emptied before refilling so each reset lists every method once.
    for( Menupopup mp : ObjectGetter.toArray( new Menupopup[]{ untrimmed_m, trimmed_m, genetable_m, intergenic_m, analysis_m})) {
      ZkossUtils.removeChildren(mp);
    }
    
    for( String rm : rundirInfo.raw_methods ) {
      Menuitem mi;
      untrimmed_m.appendChild(mi = new Menuitem(rm));
      // Each lambda captures its own method name; update_tree true redraws the tree after loading.
      mi.addEventListener("onClick", e -> loadUntrimmed(rm, true));
    }

    for( String m : rundirInfo.methods ) {
      Menuitem mi;
      trimmed_m.appendChild(mi = new Menuitem(m));
      mi.addEventListener("onClick", e -> loadTrimmed(m, true));
      
      // Gene and intergenic table entries are only offered for methods whose table file exists.
      File f = new File( rundir, m + rundirInfo.genetable_suffix);
      if ( f.exists() ) {
        Menuitem gmi;
        genetable_m.appendChild(gmi = new Menuitem(m));
        gmi.addEventListener("onClick", e -> loadGeneTable(m));
      }
      f = new File( rundir, m + rundirInfo.intergenictable_suffix);
      if ( f.exists() ) {
        Menuitem gmi;
        intergenic_m.appendChild(gmi = new Menuitem(m));
        gmi.addEventListener("onClick", e -> loadIntergenicGeneTable(m));
      }
    }
    
    // Total read count is set before the DAG is handed to the tree.
    readtree.setN(info.number_reads);
    readtree.setDAG(rc.getDAG());
  }

  /**
   * ZK calls this when the window is created; getFellow finds the widgets by id in this window's
   * id space.
   */
  public void onCreate() {
    
    info_div = (Div) getFellow("info_div");
    qual_div = (Div) getFellow("qual_div");
    inited = true;
    
    untrimmed_m = (Menupopup) getFellow("untrimmed_m");
    trimmed_m = (Menupopup) getFellow("trimmed_m");
    genetable_m = (Menupopup) getFellow("genetable_m");
    intergenic_m = (Menupopup) getFellow("intergenic_m");
    analysis_m = (Menupopup) getFellow("analysis_m");
    
    readtree = (BitSetDAG)getFellow( "readtree");
    
    // Replays resets queued before the widgets existed, now that every field above is set.
    td.run();
        
  }

}
