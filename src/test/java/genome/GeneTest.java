package genome;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import lmu.utils.UPair;

import org.junit.Test;

public class GeneTest {
	/** a minus strand gene 100-200 with transcript T1 = exons 150-160 and 110-120 */
	static Gene gene() {
		Gene g = new Gene("G1", "chr1", false, 100, 200, "protein_coding");
		Transcript t = new Transcript("T1", g);
		g.transcripts.put(t.id, t);
		for (Exon e : Arrays.asList(new Exon("E1", 110, 120), new Exon("E2", 150, 160))) {
			g.exons.put(e.id, e);
			t.exons.add(e);
		}
		return g;
	}

	@Test
	public void compileGivesLocalCoordinatesAndIntrons() {
		Gene g = gene();
		g.compile();
		Exon e2 = g.exons.get("E2");
		assertEquals(Arrays.asList(40, 50, 11), Arrays.asList(e2.start, e2.end, e2.length));
		// transcript order on the minus strand: the exon with the larger genomic start first
		assertEquals("E2", g.transcripts.get("T1").exons.get(0).id);
		assertEquals("G1 chr1(-) 100-200 type: protein_coding", g.getBasicInfo());
		assertEquals(new HashSet<>(Arrays.asList(UPair.createU(51, 80))), g.getIntrons(false).keySet());
		assertEquals(new HashSet<>(Arrays.asList(UPair.createU(121, 150))), g.getIntrons(true).keySet());
		assertEquals("40-51,80-91", g.getMergedTranscript(false).toString());
	}

	@Test
	public void codingExonsOutsideTheExonsWidenTheGene() {
		Gene g = gene();
		Protein p = new Protein("P1", g.transcripts.get("T1"));
		g.transcripts.get("T1").protein = p;
		g.proteins.put(p.id, p);
		p.coding_exons.add(new CodingExon("C1", 90, 120));
		p.coding_exons.add(new CodingExon("C2", 150, 155));
		g.compile();
		assertEquals(Arrays.asList(90, 200, 111), Arrays.asList(g.start, g.end, g.length));
		// local coordinates follow the widened gene: 200-160=40 as before, the gene end is unchanged
		assertEquals(40, g.exons.get("E2").start);
		assertEquals("45-51,80-111", p.getCodingRegionVector(false).toString());
		assertEquals(37, p.getCDSLength());
	}

	/** the example GTF: G2's merged exons; P1.2 skips the middle coding exon of P1.1, so it is no piece of it and its intron is new */
	@Test
	public void exonRegionsAndIsoformsBesideTheLead() {
		Annotation a = new Annotation(new Organism("example", "exa"), new File("example/genome/example.gtf"));
		assertEquals("[0-399, 800-1199, 1600-1999]", a.getGene("G2").getExonRegions().stream().map(r -> r.getX1() + "-" + r.getX2()).toList().toString());
		Gene g1 = a.getGene("G1");
		assertEquals("[P1.2]", "" + g1.getNonSubProts(g1.proteins.get("P1.1")));
		assertEquals("[P1.2]", "" + g1.getNovelIntronIsoforms(g1.proteins.get("P1.1")));
	}
}
