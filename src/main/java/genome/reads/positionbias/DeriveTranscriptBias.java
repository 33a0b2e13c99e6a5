/*
 * Counts, for each transcript, how many reads begin at each position along it, and writes one
 * tab-separated line per transcript with its name, array length and comma-joined counts. BAM files
 * listed in a table are registered with an iterator built from a GTF annotation. A handler set on
 * that iterator does all the counting, and draining the iterator is what drives the handler. The
 * map from transcript id to count array is shared by the handler and the output step, so output
 * has to come after the loop.
 */
package genome.reads.positionbias;

import static lmu.utils.NumUtils.sum;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.first;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toVector;

import genome.reads.BAMIterator;
import genome.reads.BAMIterator.AnnotatedRead;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;

/**
 * derive a "bias-frequency" qualifies if a given transcript has more/less reads at its end/start. 
 * 
 * input: annotation files + set of files to summarize, output: freq-info for each transcript (tabbed-table): name /TrLength/ set of observations (separated with ,)
 *
 */
public class DeriveTranscriptBias {

	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("gtf","bams","o");
		cmd.setFile("gtf");
		cmd.setFile("bams");
		cmd.setOutFile("o");
		
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd})) return;
		
		BAMIterator<String> bam = new BAMIterator<>(new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"),null,null));
		DataTable<ObjectGetter> dt = DataTable.readFile(cmd.getFile("bams"), "\t");
		for (int i = 0 ; i < dt.getSize() ; i++) {
			ObjectGetter og = dt.getDataAt(i);
			String id = og.getString("name");
			boolean strandspec = og.getBoolean("strand_specific");
			// Strand-specific entries pass their fr_sense flag; any other entry passes null for
			// it.
			bam.addBAM(id,og.getPath("path"),null,strandspec ? og.getBoolean("fr_sense") : null);
		}
		HashMap<String,int[]> tr2freq = new HashMap<>();
		bam.setPcrHandler((annot,readannot) -> {
			// Only reads assigned to exactly one gene, and below to exactly one isoform of it, are
			// counted; every ambiguous read is skipped.
			if (readannot.TR_GENES.size() != 1) return;
			MultiIsoformRegion g = first(readannot.TR_GENES.keySet());
			HashSet<String> trset = readannot.TR_GENES.get(g);
			if (trset.size() != 1) return;
			String id = first(trset);
			RegionVector trVec = g.isoforms.get(id);
			RegionVector mapped = RegionVector.convertToInner(trVec, !g.strand, readannot.merged);
			// On the plus strand the lower mapped coordinate is taken, otherwise the upper one, so
			// which end counts as the start follows the gene's strand.
			int start = g.strand ? mapped.getX1() : mapped.getX2();
			int[] trinfos = tr2freq.get(id);
			if (trinfos == null) {
				// The array is created on the first read of a transcript and sized to the covered
				// length plus one, so an index equal to the covered length still fits.
				tr2freq.put(id, trinfos = new int[trVec.getCoveredLength()+1]);
			}
			// Each PCR-index value is raised by one before summing, e.g. values 0 and 2 add 1+3=4
			// at this position.
			int numReads = sum(map(readannot.pcr_index.values(),idx -> idx.intValue()+1));
			trinfos[start] += numReads;								
		});
		// The loop discards each read; it exists only to make the iterator call the handler.
		Iterator<AnnotatedRead> it = bam.getMultiBamIterator();
		while (it.hasNext()) {
			it.next();
		}
		PrintWriter pw = cmd.getWriter("o");
		apply(tr2freq.entrySet(),en -> {
			int[] vals = tr2freq.get(en.getKey());
			// The second column is the array length, that is the covered length plus one.
			pw.printf("%s\t%d\t%s\n",en.getKey(),vals.length,StringUtils.joinObjects(",", toVector(vals)));
		});
		pw.close();
	}

}
