package genome.reads.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import genome.reads.BAMSource;
import genome.reads.CachedReadInfoSource;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

/** The coverage counted from the example BAM, and the zooming of the region. */
public class NGSPanelTest {

  @Test
  public void coverageFromBam() {
    CachedReadInfoSource src = new CachedReadInfoSource(new BAMSource(new File("example/genome/reads.bam"), "s"));
    int[] g1 = NGSPanel.getCoverage(src, "chr1", 501, 2500);
    // 280 reads of 50 aligned bases each, all inside G1; none in the intron both transcripts skip
    assertEquals(280 * 50, Arrays.stream(g1).sum());
    assertEquals(0, g1[1000 - 501]);
    // a sub-region from the cache equals the same region read afresh
    assertArrayEquals(Arrays.copyOfRange(g1, 700, 800),
        NGSPanel.getCoverage(new BAMSource(new File("example/genome/reads.bam"), "s"), "chr1", 1201, 1300));
    assertEquals(0, NGSPanel.getCoverage(src, "chrX", 1, 10).length - 10);
  }

  @Test
  public void zooming() {
    GenomicZoomSettings zs = new GenomicZoomSettings();
    GenomicZoomSettings.Zooming z = zs.zooming;
    z.reset(100);
    z.mark(20, 39, "exon");
    z.mark(30, 69, "intron");
    z.update();
    assertEquals(1000, z.getWidth());
    zs.setZooming("intron", null, 20);
    zs.setZooming("exon", 2.0, null);
    z.update();
    // default 0-19 and 70-99: 10 px a base; exon 20-39 (it wins over intron): 20 px; intron 40-69: 20 px in all
    assertEquals(200.0, z.getX(20), 1e-9);
    assertEquals(600.0, z.getX(40), 1e-9);
    assertEquals(620.0, z.getX(70), 1e-9);
    assertEquals(920, z.getWidth());
    GenomicZoomSettings copy = new GenomicZoomSettings();
    copy.transfer(zs);
    assertEquals(zs.toString(), copy.toString());
  }
}
