/*
 * Tests the parsing of run info files, the building of the inclusion DAG of bit sets and the
 * loading of read statistics into ReadClassification. Failing inputs must raise FRuntimeException
 * with a telling message. The statistics test also shows that loading the same alignment class a
 * second time replaces its counts instead of adding to them.
 */
package genome.reads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genome.Organism;

import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Vector;

import lmu.dv.tree.BitSetDAG;
import lmu.utils.FRuntimeException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReadClassificationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes into the temporary root, overwriting any file that is already there;
   * statisticsReloadReplaces relies on this.
   */
  File write(String name, String content) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.writeString(f.toPath(), content);
    return f;
  }

  @Test
  public void runInfo() throws Exception {
    RNASeqBasicInfo info = new RNASeqBasicInfo(new File("example/run1/rnaseq.info"));
    assertEquals(99999, info.taxid);
    assertEquals(1234567, info.number_reads);
    assertTrue(info.paired && info.strand_specific);
    assertEquals(3, (int) info.rw_trim.getFirst());
    assertEquals(2, (int) info.rw_trim.getSecond());
    // The key "reads" is unknown, so parsing must fail with a message that names it.
    try {
      new RNASeqBasicInfo(write("bad.info", "taxid\t1\nreads\t5\n"));
      throw new AssertionError("unknown key accepted");
    } catch(FRuntimeException e) {
      assertTrue(e.getMessage().contains("unknown key reads"));
    }
  }

  static BitSetDAG.Node node(String name, int from, int to) {
    BitSet b = new BitSet();
    // This sets bits from through to - 1, so node("a", 0, 10) holds 10 elements.
    b.set(from, to);
    return new BitSetDAG.Node(name, b);
  }

  @Test
  public void dagByInclusion() {
    Vector<BitSetDAG.Node> nodes = new Vector<BitSetDAG.Node>();
    nodes.add(node("a", 0, 10));
    nodes.add(node("b", 0, 8));
    nodes.add(node("b2", 0, 8));
    nodes.add(node("c", 5, 12));
    nodes.add(node("d", 5, 8));
    BitSetDAG.Node root = BitSetDAG.build("all", nodes);
    // The union of all sets covers bits 0-11, which is 12 elements.
    assertEquals(12, root.getCount());
    // a and c are the largest sets; equal sets b and b2 chain; d lies in b2 and c
    assertEquals("[a, c]", names(root));
    assertEquals("[b]", names(nodes.get(0)));
    assertEquals("[b2]", names(nodes.get(1)));
    assertEquals("[d]", names(nodes.get(2)));
    assertEquals("[d]", names(nodes.get(3)));
  }

  static String names(BitSetDAG.Node n) {
    Vector<String> v = new Vector<String>();
    for(BitSetDAG.Node c : n.children) v.add(c.name);
    return v.toString();
  }

  @Test
  public void statisticsReloadReplaces() throws Exception {
    ReadClassification rc = new ReadClassification(new Organism("example", "exa"), "r");
    // The first file holds the forward-read statistics, where "short" covers 0-4 (5 reads); the
    // second file does not exist.
    rc.setReadStatistics(write("fw", "short\t0-4\n"), new File(tmp.getRoot(), "missing"));
    File xml = write("m.xml", "<s><class name=\"mapped\"/><class name=\"unique\"/></s>");
    // mapped covers 0-9 and 20, which is 11; unique covers 0-2 and 20, which is 4.
    File idx = write("m.xml.idx", "mapped\t0-9,20\nunique\t0-2,20\n");
    rc.addAlignmentStatistics("m", false, xml, idx, null, null);
    // Adding "m" a second time must leave the counts unchanged, which the expected string shows.
    rc.addAlignmentStatistics("m", false, xml, idx, null, null);
    assertEquals("{r (example)=11, m: mapped=11, fw: short=5, m: unique=4}",
        "" + new RunDirInfo.SummarizedInfo(rc).counts);
    // The rewritten index lacks the class unique declared in the XML, so the next add must fail.
    write("m.xml.idx", "mapped\t0-9\n");
    try {
      rc.addAlignmentStatistics("m", false, xml, idx, null, null);
      throw new AssertionError("class missing in index accepted");
    } catch(FRuntimeException e) {
      assertTrue(e.getMessage().contains("class unique of"));
    }
  }
}
