package genome.reads;

import genome.Organism;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import lmu.dv.tree.BitSetDAG;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;

import org.w3c.dom.NodeList;

/**
 * The read classes of a run: classes of the read statistics (per read direction) and of the
 * aligner and gene statistics of each method, each a set of read indices. getDAG links them by
 * inclusion.
 * A statistics XML file names its classes in &lt;class name="..."/&gt; elements; its index file holds
 * one "name TAB ranges" line per class, ranges of 0-based read indices such as "0-99,150,200-299".
 * The read statistics files are in the index format themselves.
 */
public class ReadClassification {

  Logger log = LogConfig.getLogger();

  Organism org;
  String runName;
  LinkedHashMap<String, BitSet> classes = new LinkedHashMap<String, BitSet>();

  public ReadClassification(Organism org, String runName) {
    this.org = org;
    this.runName = runName;
  }

  /** rw may be missing (single-end runs). Loading again replaces the earlier statistics. */
  public void setReadStatistics(File fw, File rw) {
    classes.keySet().removeIf(k -> k.startsWith("fw: ") || k.startsWith("rw: "));
    put("fw: ", readIndex(fw));
    if ( rw.exists() ) put("rw: ", readIndex(rw));
  }

  /**
   * Replaces the classes of the method (untrimmed or trimmed) by those of the aligner file and, if
   * given, the gene file. A method without aligner file is skipped.
   */
  public void addAlignmentStatistics(String method, boolean untrimmed, File aligner, File aligner_idx,
      File genes, File genes_idx) {
    String prefix = method + (untrimmed ? " (untrimmed)" : "") + ": ";
    classes.keySet().removeIf(k -> k.startsWith(prefix));
    if ( !aligner.exists() ) {
      log.info("no alignment statistics for %s: %s", prefix, aligner);
      return;
    }
    add(prefix, aligner, aligner_idx);
    if ( genes != null && genes.exists() ) add(prefix, genes, genes_idx);
  }

  void add(String prefix, File xml, File idx) {
    LinkedHashMap<String, BitSet> reads = readIndex(idx);
    LinkedHashMap<String, BitSet> named = new LinkedHashMap<String, BitSet>();
    try {
      NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("class");
      for(int i = 0; i < nl.getLength(); i++) {
        String name = ((org.w3c.dom.Element) nl.item(i)).getAttribute("name");
        if ( !reads.containsKey(name) ) throw new FRuntimeException("class %s of %s not in index %s", name, xml, idx);
        named.put(name, reads.get(name));
      }
    } catch(FRuntimeException e) {
      throw e;
    } catch(Exception e) {
      throw new FRuntimeException("cannot read statistics %s: %s", e, xml, e.getMessage());
    }
    put(prefix, named);
  }

  void put(String prefix, LinkedHashMap<String, BitSet> named) {
    named.forEach((k, v) -> classes.put(prefix + k, v));
  }

  static LinkedHashMap<String, BitSet> readIndex(File f) {
    LinkedHashMap<String, BitSet> rv = new LinkedHashMap<String, BitSet>();
    try {
      for(String l : Files.readAllLines(f.toPath())) {
        if ( l.isBlank() || l.startsWith("#") ) continue;
        String[] sp = l.split("\t", 2);
        BitSet b = new BitSet();
        for(String r : (sp.length > 1 ? sp[1].trim() : "").split(",")) {
          if ( r.isEmpty() ) continue;
          String[] ab = r.split("-");
          b.set(Integer.parseInt(ab[0].trim()), Integer.parseInt(ab[ab.length - 1].trim()) + 1);
        }
        rv.put(sp[0].trim(), b);
      }
    } catch(IOException | NumberFormatException e) {
      throw new FRuntimeException("cannot read read index %s: %s", e, f, e.getMessage());
    }
    return rv;
  }

  /** A fresh DAG of the current classes below a root named after the run and organism. */
  public BitSetDAG.Node getDAG() {
    Vector<BitSetDAG.Node> nodes = new Vector<BitSetDAG.Node>();
    classes.forEach((k, v) -> nodes.add(new BitSetDAG.Node(k, v)));
    return BitSetDAG.build(runName + " (" + org.getName() + ")", nodes);
  }
}
