package genome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import lmu.utils.Region1D;

import org.junit.Test;

/** The example GTF read into compiled genes, and the gene queries on them. */
public class AnnotationTest {

  @Test
  public void exampleGenes() {
    Annotation a = new Annotation(new Organism("example", "exa"), new File("example/genome/example.gtf"));
    assertNull(a.getGene("NOPE"));
    assertEquals("[G1 (exa), G2 (exa)]", "" + a.getGenes("chr1", 2400, 3300));
    Gene g2 = a.getGene("G2");
    assertEquals("G2(chr1- protein_coding 3201-5200)", g2.getLocationInfo());
    assertEquals("beta", g2.getSymbol());
    assertEquals(2, g2.transcripts.size());
    assertNull(g2.transcripts.get("T2.2").protein);
    // minus strand: the exon at the gene's end is local 0-399 and comes first in the transcript
    Exon first = g2.transcripts.get("T2.1").exons.get(0);
    assertEquals("4801-5200 0-399", first.abs_start + "-" + first.abs_end + " " + first.start + "-" + first.end);
    String regions = "";
    for(Region1D r : g2.getExonRegions()) regions += " " + r.getX1() + "-" + r.getX2();
    assertEquals(" 0-399 800-1199 1600-1999", regions);
    assertEquals(1200, g2.getMergedTranscript(true).getCoveredLength());

    Gene g1 = a.getGene("G1");
    Protein p1 = g1.proteins.get("P1.1");
    assertEquals(699, p1.getCDSLength());
    // P1.2 skips the middle coding exon: not a piece of P1.1, and its intron is new
    assertEquals("[P1.2]", "" + g1.getNonSubProts(p1));
    assertEquals("[P1.2]", "" + g1.getNovelIntronIsoforms(p1));
    assertEquals(3, g1.getIntrons(true).size());
  }
}
