package genome.reads;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import lmu.dv.tree.BitSetDAG;

/**
 * File names of an RNA-seq run directory. Per method m (an aligner) the directory may hold
 * m.aligner.xml (trimmed reads), m.raw.aligner.xml (untrimmed reads), m.genes.xml, each with its index
 * file (same name plus .idx), and the tables m.genes.tsv and m.intergenic.tsv.
 */
public class RunDirInfo {

  public String rnaseqinfo_file = "rnaseq.info";
  public String fw_info = "fw.readstats";
  public String rw_info = "rw.readstats";
  public String raw_suffix = ".raw";
  public String aligner_xml_suffix = ".aligner.xml";
  public String gene_xml_suffix = ".genes.xml";
  public String genetable_suffix = ".genes.tsv";
  public String intergenictable_suffix = ".intergenic.tsv";

  public List<String> raw_methods = Arrays.asList("star", "hisat");
  public List<String> methods = Arrays.asList("star", "hisat");

  /** the index of a statistics file: which reads fall into each of its classes */
  public File getIndex(File f) {
    return new File(f.getPath() + ".idx");
  }

  /** The number of reads of each read class of a classification. */
  public static class SummarizedInfo {
    public LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();

    public SummarizedInfo(ReadClassification rc) {
      add(rc.getDAG());
    }

    void add(BitSetDAG.Node nd) {
      counts.put(nd.name, nd.getCount());
      for(BitSetDAG.Node c : nd.children) add(c);
    }
  }
}
