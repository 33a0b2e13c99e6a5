package genome.reads.readcount;

import genome.reads.BAMIterator;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

/**
 * Counts per gene and sample the reads of each fragment class (the aligned blocks of a read or read pair) that fit a
 * transcript of the gene, and hands each gene's counts to the count handler.
 * <p>
 * The sample table is tab-separated with a header and the columns name, path (a coordinate-sorted BAM file),
 * strand_specific and fr_sense (read only for strand-specific samples: true if the first read lies on the transcript's
 * strand); other columns are ignored.
 */
public class ReadCountDownSampler {

	/** how the n reads of one fragment class are downsampled: m as a real number, fm floored */
	public enum DS_METHOD {
		LOG((_n) -> _n <= 0 ? 0.0 : 1 + Math.log(_n) / Math.log(2));

		public final ObjectGetter.MapGetter<Integer, Double> m;
		public final ObjectGetter.MapGetter<Integer, Integer> fm;

		DS_METHOD(ObjectGetter.MapGetter<Integer, Double> m) {
			this.m = m;
			this.fm = (_n) -> (int)Math.floor(m.get(_n));
		}
	}

	public interface CountHandler {
		void handle(MultiIsoformRegion g, HashMap<Sample, MultiIsoformRegionCount> counts);
	}

	Logger log = LogConfig.getLogger();
	IsoformRegionGetter annot;
	public Vector<Sample> samples = new Vector<>();
	/** keep the fragment classes of each transcript (MultiIsoformRegionCount.isoinfos) */
	public boolean write_details = false;
	/** with details, a transcript with fewer reads in a sample counts as not detected there and gets no IsoInfo */
	public int min_tr_detect_level = 0;
	public ObjectGetter.MapGetter<Integer, Double> downsampler = DS_METHOD.LOG.m;
	public ObjectGetter.MapGetter<Integer, Integer> floor_downsampler = DS_METHOD.LOG.fm;
	CountHandler handler = null;

	/**
	 * @param sampleNames the samples of the table to use, null for all
	 */
	public ReadCountDownSampler(IsoformRegionGetter annot, File sampletable, Collection<String> sampleNames) {
		this.annot = annot;
		DataTable<ObjectGetter> dt = DataTable.readFile(sampletable, "\t");
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			String name = og.getString("name");
			if (sampleNames != null && !sampleNames.contains(name)) continue;
			File bam = og.getPath("path");
			try (SamReader r = SamReaderFactory.makeDefault().open(bam)) {
				r.getFileHeader();
			} catch (Exception e) {
				throw new FRuntimeException("cannot read the BAM file of sample %s: %s", e, name, bam);
			}
			samples.add(new Sample(name, bam, og.getBoolean("strand_specific") ? og.getBoolean("fr_sense") : null));
		}
	}

	public void setCountHandler(CountHandler handler) {
		this.handler = handler;
	}

	/**
	 * counts the genes of the given chromosomes (null: all) on nthreads workers, one chromosome at a time each, and returns
	 * when every gene is handed on
	 */
	public void process(int nthreads, Collection<String> chrs) {
		BAMIterator<Sample> bam = new BAMIterator<>(annot);
		for (Sample s : samples) bam.addBAM(s, s.bam, null, s.fr_sense);
		HashMap<MultiIsoformRegion, HashMap<Sample, MultiIsoformRegionCount>> counts = new HashMap<>();
		HashMap<String, Vector<MultiIsoformRegion>> chr2genes = new HashMap<>();
		for (MultiIsoformRegion g : annot.getRegions()) {
			if (chrs != null && !chrs.contains(g.chr)) continue;
			chr2genes.computeIfAbsent(g.chr, (_c) -> new Vector<>()).add(g);
			HashMap<Sample, MultiIsoformRegionCount> m = new LinkedHashMap<>();
			for (Sample s : samples) m.put(s, new MultiIsoformRegionCount(g));
			counts.put(g, m);
		}
		// per sample: reads, fragment classes, downsampled and floor-downsampled reads over all fragments
		HashMap<Sample, double[]> totals = new HashMap<>();
		for (Sample s : samples) totals.put(s, new double[4]);
		bam.setPcrHandler((_r, _a) -> {
			for (Map.Entry<MultiIsoformRegion, HashSet<String>> e : _a.TR_GENES.entrySet()) {
				HashMap<Sample, MultiIsoformRegionCount> m = counts.get(e.getKey());
				for (Map.Entry<Sample, Integer> p : _a.pcr_index.entrySet())
					m.get(p.getKey()).add(_a.merged, e.getValue(), p.getValue() + 1, write_details);
			}
			synchronized (totals) {
				for (Map.Entry<Sample, Integer> p : _a.pcr_index.entrySet()) {
					int n = p.getValue() + 1;
					double[] t = totals.get(p.getKey());
					t[0] += n;
					t[1]++;
					t[2] += downsampler.get(n);
					t[3] += floor_downsampler.get(n);
				}
			}
		});
		ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(nthreads, chr2genes.size())));
		Vector<Future<?>> futures = new Vector<>();
		for (String chr : chr2genes.keySet()) {
			futures.add(pool.submit(() -> {
				Iterator<BAMIterator.AnnotatedRead> it = bam.getMultiBamIterator(Collections.singleton(chr));
				while (it.hasNext()) it.next();
				Vector<MultiIsoformRegion> genes = chr2genes.get(chr);
				genes.sort((_a, _b) -> Integer.compare(_a.start, _b.start));
				for (MultiIsoformRegion g : genes) {
					HashMap<Sample, MultiIsoformRegionCount> m = counts.get(g);
					for (MultiIsoformRegionCount c : m.values())
						c.isoinfos.values().removeIf((_ii) -> NumUtils.sum(_ii.fr2counts.values()) < min_tr_detect_level);
					if (handler != null) handler.handle(g, m);
				}
				log.info("chromosome %s ready: %d genes", chr, genes.size());
			}));
		}
		pool.shutdown();
		try {
			for (Future<?> f : futures) f.get();
		} catch (Exception e) {
			pool.shutdownNow();
			throw new FRuntimeException("counting failed: %s", e, e.getMessage());
		}
		for (Sample s : samples) {
			double[] t = totals.get(s);
			log.info("sample %s: reads: %.0f fragments: %.0f downsampled: %.2f floor downsampled: %.0f", s, t[0], t[1], t[2], t[3]);
		}
	}
}
