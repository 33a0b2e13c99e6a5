/*
 * Collects per-gene fragment counts from a multi-threaded ReadCountDownSampler and writes them out
 * on a single consumer thread, either as per-sample coverage along each gene's merged transcript
 * or as count tables grouped by compatible isoform sets. main configures the sampler and the
 * consumer, and registers a count handler that only enqueues each gene's sample-to-count map. It
 * then starts the consumer, runs processing and finally sets finished, after which the consumer
 * drains the queue and closes its writers. For count tables, each isoform set is compared with the
 * reference set through the Pearson correlation of (reference + set) against the reference, under
 * three count variants. Summaries of minimum correlations and of "main" set counts go to standard
 * output.
 */
package genome.reads.readcount;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.CountUpdater;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class ExtractSplicingCounts {
	
	//extract counts to print for IO
	public static class ExtractorThread extends Thread {
		
		Vector<Sample> samples;
		/**
		 * Joins values tab-separated with two decimals, e.g. {1, 2.5} gives "1.00\t2.50".
		 */
		static Function<double[], String> fmt = (_v) -> StringUtils.joinObjects("\t", ObjectGetter.mapIndex(_v.length, (_i) -> String.format("%.2f", _v[_i]))); 
		
		static Function<Vector<Double>, String> fmt2 = (_v) -> StringUtils.joinObjects(",", _v, (_d) -> String.format("%.2f", _d)); 
		
		/**
		 * Quantile levels reported by printInfos for both the minimum correlations and the
		 * main-set counts.
		 */
		static Vector<Double> QS = ObjectGetter.toVector(0.05, 0.1, 0.25, 0.35, 0.5, 0.65, 0.75, 0.9, 0.95);  
		
		/**
		 * Each variant picks one array of a DownSampleVector; list order fixes the output line
		 * order and the index k used in the main-set loop.
		 */
		static Vector<Pair<String, Function<DownSampleVector, double[]>>> DSvariants = ObjectGetter.toVector(
				Pair.create("reads", (_dsv) -> _dsv.reads),
				Pair.create("frags", (_dsv) -> _dsv.frags),
				Pair.create("ds", (_dsv) -> _dsv.downsampled)
				);
				
		ObjectGetter.MapGetter<Integer, Double> downsampler;
		File coverage_out_dir = null;
		
		Logger log = LogConfig.getLogger();
		/**
		 * Shared between the sampler threads calling add and this thread; every access locks on
		 * the list itself.
		 */
		LinkedList<HashMap<Sample, MultiIsoformRegionCount>> todo = new LinkedList<HashMap<Sample, MultiIsoformRegionCount>>();
		HashSet<String> target_genes = null;
		PrintWriter pw;
		PrintWriter intronOutPw;
		/**
		 * volatile so the flag set by main becomes visible to the run loop on this thread.
		 */
		volatile boolean finished = false;
		int nprocessed = 0;
		int minfrags = 0;
		int nwritten = 0;
		/**
		 * A block boundary only counts as an intron if the fragment covers at least this many
		 * bases before and after it.
		 */
		int minNucleotidesOnBothSides = 5;
		/**
		 * Counts genes by how many isoform sets reach minfrags.
		 */
		CountUpdater cu = new CountUpdater("num.rel.transcripts");
		HashMap<Sample, PrintWriter> sample2coverage = null;
		
		/**
		 * Per variant, the minimum correlation of each written gene, accumulated over the run.
		 */
		HashMap<String, Vector<Double>> type2mincorrs = new HashMap<String, Vector<Double>>();
		Vector<Integer> nummains = new Vector<Integer>();
		
		ExtractorThread(File of, int minfrags, Vector<Sample> samples, ObjectGetter.MapGetter<Integer, Double> downsampler) {
			this.minfrags = minfrags;
			this.samples = samples;
			this.downsampler = downsampler;
			// The main output writer is opened at construction, before the thread starts.
			pw = FileUtils.getWriter(of);
		}
		
		public void setTargetGenes(File f) { 
			if(f == null) return;
			target_genes = FileUtils.readSet(f);
		}
		
		/**
		 * Opens one "<name>.coverage" writer per sample; a non-null directory switches extract
		 * into coverage-only mode.
		 */
		public void setCoverageOutDir(File outdir) {
			coverage_out_dir = outdir;
			if(null == outdir) return;
			sample2coverage = new HashMap<Sample, PrintWriter>();
			for(Sample s : samples) {
				PrintWriter pw = FileUtils.getWriter(outdir, s.getName() + ".coverage");
				sample2coverage.put(s, pw);
			}
		}

		@Override
		public void run() {
			// Keeps polling until finished is set and the queue is empty, so genes queued before
			// the flag are still handled; an empty queue sleeps 100 ms, and an interrupt ends the
			// loop at once.
			while(!finished || todo.size() > 0) {
				HashMap<Sample, MultiIsoformRegionCount> m = null;
				synchronized(todo) {
					if(todo.size() == 0) {} 
					else {
						m = todo.poll();
					}
				}
				if(m != null) {
					nprocessed++;
					extract(m);
				} else {
					try {
						Thread.sleep(100); 
					}catch (InterruptedException iex) {
						break;
					}
				}
			}
			// Final statistics are printed and every writer is closed only after the loop ends.
			log.info("ready after %d processed genes, written: %d", nprocessed, nwritten);
			printInfos();
			pw.close();
			if(intronOutPw != null) intronOutPw.close();
			if(sample2coverage != null) ObjectGetter.apply(sample2coverage.values(), (_pw) -> _pw.close());
		}
		
		//write per-sample coverage along the merged transcript
		public void writeCoverages(MultiIsoformRegion g, HashMap<Sample, MultiIsoformRegionCount> counts) {
			// g.end is inclusive: start 100, end 199 gives 100 positions.
			int GLENGTH = g.end + 1 - g.start;
			RegionVector MERGED = g.getMergedTranscript();
			int MTRLENGTH = MERGED.getCoveredLength();
			// Maps gene-relative positions to merged-transcript indices, with -1 for positions
			// outside merged exons. Regions are half-open, so [100,110) and [150,160) map to 0..9
			// and 10..19.
			int[] g2mtr = new int[GLENGTH];
			int i = 0;
			while(i < g2mtr.length) g2mtr[i++] = -1;
			int lp = 0;
			for(Region1D r : MERGED.getRegions()) {
				for(int i1 = r.getX1(); i1 < r.getX2(); i1++) {
					g2mtr[i1 - g.start] = lp++;
				}
			}
			// Union over all samples so every sample walks the same set of fragment vectors.
			RVHolder merged = RVHolder.union(ObjectGetter.map(counts.values(), (_mirc) -> _mirc.tr_fragments)); 
			if(merged.getRegionVectors().size() == 0) return;
    		log.info("g: %s glength: %d merged length: %d lp: %d\n", g.id, GLENGTH, MTRLENGTH, lp);
			//map each fragment onto the merged transcript
			for(Sample s : samples) {
				int[] trvec = new int[MTRLENGTH]; //coverage along the merged transcript
				MultiIsoformRegionCount mirc = counts.get(s);
				int num_sum = 0;
				for(RegionVector rv : merged.getRegionVectors()) {
					int change = mirc.tr_fragments.getOrDefault(rv, 0);
					if(change == 0) continue;
					for(Region1D r : rv.getRegions()) {
						// Maps the first and the last covered base (X2 - 1) of each block.
						int x1 = g2mtr[r.getX1() - g.start];
						int x2 = g2mtr[r.getX2() - 1 - g.start];
						if(x1 < 0 || x2 < 0) {
							throw new FRuntimeException("%s invalid tr region: %s merged tr: %s\n", g.id, r, MERGED);
						}
						// Deltas go in at the mapped start and past the end, and the prefix sum below turns
						// them into per-position counts.
						num_sum += change;
						trvec[x1] += change;
						if(x2 + 1 < trvec.length) trvec[x2 + 1] -= change;
					}
				}
				log.info("%s sample: %s sum: %d tr fragments: %s\n", g.id, s, num_sum, merged.getRegionVectors().size());
				// Prefix sum of the deltas: change 3 with x1=2, x2=4 on length 6 gives
				// [0,0,3,0,0,-3] and then [0,0,3,3,3,0].
				for(int i1 = 1; i1 < trvec.length; i1++) trvec[i1] += trvec[i1 - 1]; 
				PrintWriter pw = sample2coverage.get(s);  
				// Record layout: ">gene\tlength", then one line of space-separated per-position
				// counts.
				pw.printf(">%s\t%d\n", g.id, MTRLENGTH);
				for(int i1 = 0; i1 < trvec.length; i1++) {
					if(i1 > 0) pw.print(" ");
					pw.printf("%d", trvec[i1]);
				}
				pw.println();
				pw.flush();
			}
			log.info("coverage writring for %s ready!", g.id);
		}
		
		//write counts per transcript set for each downsampling variant (reads, frags, ds),
		//together with the Pearson correlation to the most abundant set
		public void extract(HashMap<Sample, MultiIsoformRegionCount> counts) {
			// The region comes from the first value of the map.
			MultiIsoformRegion g = ObjectGetter.first(counts.values()).isoform_region;
			if(target_genes != null) {
				if(!target_genes.contains(g.id)) return;
			}
			// In coverage mode, genes with fewer than two isoforms are skipped and no count tables
			// are written.
			if(coverage_out_dir != null) {
				if(g.isoforms.size() < 2) return;
				writeCoverages(g, counts);
				return;
			}
			int SN = samples.size();
			DownSampleVector Tdsv = new DownSampleVector(SN);
			
			RVHolder merged = RVHolder.union(ObjectGetter.map(counts.values(), (_mirc) -> _mirc.tr_fragments));
		
			
			
			int nupdate = 0;
			// First pass: adds every fragment vector's per-sample counts into a gene-wide total.
			for(RegionVector rv : merged.getRegionVectors()) {
				MultiIsoformRegionCount src = ObjectGetter.filterOne(counts.values(), (_c) -> null != _c.tr_fragments.get(rv)); 
				if(null == src) continue;
				// Per-sample counts in the order of samples, 0 where a sample lacks this vector.
				Vector<Integer> v = ObjectGetter.map(samples, (_s) -> counts.get(_s).tr_fragments.getOrDefault(rv, 0));
				nupdate++;
				
				DownSampleInfo.update(Tdsv, v, downsampler);
			}
			
			if(nupdate == 0) return;
			
			// TOTAL block: the correlation column is a fixed 0.
			pw.printf(">%s\tTOTAL\n", g.id);
			ObjectGetter.apply(DSvariants, (_p) -> {
				double[] d1 = _p.getSecond().apply(Tdsv);
				pw.printf("%s\t%.3f\t%s\n", _p.getFirst(), 0D, fmt.apply(d1));
			});
			pw.flush();
			
			HashMap<Tuple, DownSampleVector> set2vec = new HashMap<Tuple, DownSampleVector>();
			HashMap<Region1D, DownSampleVector> intron2vec = new HashMap<Region1D, DownSampleVector>();
			for(RegionVector rv : merged.getRegionVectors()) {
				// For each sample, the IDs of isoforms whose fr2counts contain this vector;
				// samples yielding none are dropped.
				Vector<Vector<String>> trsv = ObjectGetter.map_and_filter(counts.values(), (_src) -> ObjectGetter.filter_and_map(_src.isoinfos.values(), (_ic) -> null != _ic.fr2counts.get(rv), (_ic) -> _ic.id), (_v) -> _v!=null && _v.size() != 0);
				if(trsv.size() == 0) continue;
				// The transcript set comes from the first sample (in the sample table) whose isoforms
				// contain this fragment vector.
				Vector<String> trs = trsv.get(0);
				if(trs == null || trs.size() == 0) continue;
				
				Vector<Region1D> introns = new Vector<Region1D>();
				// Example: block lengths 3, 40, 50 give boundary 1 with presize 3 < 5, which is
				// skipped, and boundary 2 with presize 43 and postsize 50, which is kept if
				// annotated.
				if(intronOutPw != null && rv.getNumRegions() > 0) {
					int presize = 0;
					int postsize = rv.getCoveredLength();
					for(int i = 1; i < rv.getNumRegions(); ++i) {
						presize += rv.getRegion(i - 1).getLength();
						postsize -= rv.getRegion(i - 1).getLength();
						if (presize < minNucleotidesOnBothSides || postsize < minNucleotidesOnBothSides) continue;
							int iStart = rv.getRegion(i -1).getX2(),
								iEnd = rv.getRegion(i).getX1();
						if(g.getIntrons().containsKey(UPair.createU(iStart, iEnd)))
							introns.add(new Region1D(iStart, iEnd));
					}
				}
				// Sorting the IDs makes the same set map to one key whatever order the isoforms
				// came in.
				Tuple trids = Tuple.tupleFromCollection(ObjectGetter.toSortedVector(trs, true));
				
				DownSampleVector dsv = set2vec.get(trids);
				if(dsv == null) set2vec.put(trids, dsv = new DownSampleVector(SN));
				Vector<Integer> v = ObjectGetter.map(samples, (_s) -> counts.get(_s).tr_fragments.getOrDefault(rv, 0));
				// Each vector's counts go into its set, and into every qualifying intron.
				DownSampleInfo.update(dsv, v, downsampler);
				if(intronOutPw != null) {
					for(Region1D intron : introns) {
						DownSampleVector idsv = intron2vec.get(intron);
						if(idsv == null) intron2vec.put(intron, idsv = new DownSampleVector(SN));
						DownSampleInfo.update(idsv, v, downsampler);
					}
				}
			}
			Collection<RegionVector> allfrags = merged.getRegionVectors();
			
			// Sets are ranked by their maximum read count over samples; the first entry is tested
			// against minfrags and then serves as reference.
			Vector<Pair<Tuple, Double>> sorted = NumUtils.sort(ObjectGetter.map(set2vec.entrySet(), (_e) -> Pair.create(_e.getKey(), NumUtils.maxDouble(_e.getValue().reads))), (_p) -> _p.getSecond(), true);
			// The whole gene is dropped when the first-ranked set's maximum is below minfrags
			// (default 10).
			if(sorted.size() < 1 || sorted.get(0).getSecond() < minfrags) return;
			Vector<Pair<Tuple, Double>> touse = ObjectGetter.filter(sorted, (_p) -> _p.getSecond() >= minfrags);
			
			// Histogram key such as "3", or ">10" for larger counts.
			cu.update(touse.size() > 10 ? ">10" : "" + touse.size(), 1);
			
			PearsonsCorrelation pc = new PearsonsCorrelation();
			DownSampleVector ref = set2vec.get(touse.get(0).getFirst());

			if(intronOutPw != null) {
				for (Region1D intron : intron2vec.keySet()) {
					intronOutPw.printf(">%s\t%d\t%d\n", g.id, intron.getX1(), intron.getX2());
					DownSampleVector dsv = intron2vec.get(intron);
					ObjectGetter.apply(DSvariants, (_p) -> {
						double[] d1 = _p.getSecond().apply(dsv);
						double[] rd1 = _p.getSecond().apply(ref);
						double[] sum1 = new double[d1.length];
						ObjectGetter.applyIndex(d1.length, (_i) -> sum1[_i] = rd1[_i] + d1[_i]); 
						// Near 1 when adding the vector barely changes the shape of the reference
						// profile, e.g. when it is proportional to it; NaN, as from constant
						// input, becomes 0.
						double corr1 = pc.correlation(sum1, rd1);
						if(Double.isNaN(corr1)) {
							log.warn("nan correlation between: %s vs %s", ObjectGetter.toVector(sum1), ObjectGetter.toVector(d1));
							corr1 = 0D;
						}
						intronOutPw.printf("%s\t%.3f\t%s\n", _p.getFirst(), corr1, fmt.apply(d1));
					});
				}
			}

			
			HashMap<String, Double> type2mincorr = new HashMap<String, Double>();
			double CTRESH = 0.95;
			boolean[] masked = new boolean[touse.size()];
			// The reference is always a main set, and mains starts with index 0.
			masked[0] = true;
			for(int i = 0; i < touse.size(); ++i) {
				Pair<Tuple, Double> p = touse.get(i);
				DownSampleVector dsv = set2vec.get(p.getFirst());
				pw.printf(">%s\t%s\n", g.id, StringUtils.joinObjects(",", ObjectGetter.mapIndex(p.getFirst().cardinality(), (_i) -> p.getFirst().getAsString(_i))));
				// Best correlation over the three variants; each variant's running minimum for the
				// gene starts at 1.
				double bestcorr = NumUtils.max(ObjectGetter.map(DSvariants, (_p) -> {
					double[] d1 = _p.getSecond().apply(dsv);
					double[] rd1 = _p.getSecond().apply(ref);
					double[] sum1 = new double[d1.length];
					ObjectGetter.applyIndex(d1.length, (_i) -> sum1[_i] = rd1[_i] + d1[_i]); 
					double corr1 = pc.correlation(sum1, rd1);
					if(Double.isNaN(corr1)) {
						log.warn("nan correlation between: %s vs %s", ObjectGetter.toVector(sum1), ObjectGetter.toVector(d1));
						corr1 = 0D;
					}
					pw.printf("%s\t%.3f\t%s\n", _p.getFirst(), corr1, fmt.apply(d1));
					type2mincorr.put(_p.getFirst(),  Math.min(corr1, type2mincorr.getOrDefault(_p.getFirst(), 1D)));
					return corr1;
				}));
				// Sets reaching 0.95 to the reference under any variant count as explained by it.
				if(bestcorr >= CTRESH) masked[i] = true;
			}
			
			// Greedy pass: each still-unmasked set becomes a main and masks later unmasked sets
			// that correlate at least 0.95 with it. Example: masked [T,F,F,T] makes set 1 a main,
			// and set 2 is masked if it correlates, giving mains {0,1}.
			Vector<Integer> mains = ObjectGetter.toVector(0);
			for(int i = 0; i < masked.length; ++i) {
				if(masked[i]) continue;
				mains.add(i);
				for(int j = i+1; j < touse.size(); ++j) {
					if(masked[j]) continue;
					for(int k = 0; k < DSvariants.size(); ++k) {
						double[] d = DSvariants.get(k).getSecond().apply(set2vec.get(touse.get(j).getFirst())); 
						double[] rd = DSvariants.get(k).getSecond().apply(set2vec.get(touse.get(i).getFirst()));
						double[] sum = new double[d.length];
						ObjectGetter.applyIndex(d.length, (_i) -> sum[_i] = rd[_i] + d[_i]); 
						double corr = pc.correlation(sum, rd);
						corr = Double.isNaN(corr) ? 0 : corr;
						if(corr < CTRESH) continue;
						masked[j] = true;
					}
				}
			}
			

			nummains.add(mains.size());
			ObjectGetter.apply(type2mincorr.entrySet(), (_e) -> MapBuilder.updateV(type2mincorrs, _e.getKey(), _e.getValue()));
			
			pw.flush();
			if(intronOutPw != null) intronOutPw.flush();
			
			// Progress is logged and statistics printed only on every 100th written gene.
			if(++nwritten % 100 != 0) return;
			
			log.info("next(%d): %s got %d frags to %d sets = %s", nprocessed, g.getLocationInfo(), allfrags.size(), set2vec.size(), sorted);
			
			printInfos();
		}
		
		public void add(HashMap<Sample, MultiIsoformRegionCount> m) {
			synchronized(todo) {
				todo.add(m);
			}
		}
		
		/**
		 * Prints the set-count histogram, per-variant minimum-correlation summaries with
		 * quantiles, and main-set count statistics.
		 */
		void printInfos() {
			cu.printBestN(-1);
			for(String t : type2mincorrs.keySet()) {
				System.out.printf("%s mincorrs:\n", t);
				System.out.printf("\t%s\n", NumUtils.getNumInfo(type2mincorrs.get(t)).getInfoWithQ());
				System.out.printf("\tquantiles [%s] -> [%s]\n", fmt2.apply(QS), fmt2.apply(NumUtils.getQuantiles(type2mincorrs.get(t), QS, false)));
			}
			if(nummains == null || nummains.size() == 0) return;
			System.out.printf("MAINS: %s\n", NumUtils.getNumInfo(nummains).getInfoWithQ());
			System.out.printf("\tquantiles [%s] -> [%s]\n", fmt2.apply(QS), NumUtils.getQuantiles(nummains, QS, false));
		
		}
		
	}

	/**
	 * 
	 * @param args command line
	 */
	
	public static void main(String[] args) {
		LogConfig lc = LogConfig.configureLog(null, true);
		SimpleOptionParser cmd = new SimpleOptionParser("samples", "nthreads", "o", "gtf", "minfrags", "coverageout", "intronout", "genelist");
		cmd.setFile("samples", "gtf");
		cmd.setDir("coverageout");
		cmd.setOptional("coverageout");
		cmd.setInt("nthreads", "minfrags");
		cmd.setDefault("nthreads", "20");
		cmd.setDefault("minfrags", "10");
		cmd.setOptional("intronout", "genelist");
		
		// Stops without processing when option parsing fails.
		if(!OptionParser.parseParams(args, true, false, true, cmd, lc)) return;
		File bigbedout = cmd.getOptionalFile("coverageout");
		LogConfig.configureLog(null);
		LogConfig.getLogger();
		
		// The LOG method supplies both the downsampler and the floor downsampler.
		ReadCountDownSampler.DS_METHOD ds_method = ReadCountDownSampler.DS_METHOD.LOG;
		cmd.getOptionalFile("gtf");
		int nthreads = cmd.getInt("nthreads");
		IsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		File samples = cmd.getFile("samples");
		File genelist = cmd.getOptionalFile("genelist");

		
		ReadCountDownSampler rcd = new ReadCountDownSampler(annot, samples, null);
		rcd.write_details = true;
		rcd.min_tr_detect_level = 4; 
		rcd.downsampler = ds_method.m;
		rcd.floor_downsampler = ds_method.fm;
		File of = cmd.getFile("o");
		// Sharing the sampler's sample list and downsampler keeps count vector positions aligned
		// with samples.
		ExtractorThread et = new ExtractorThread(of, cmd.getInt("minfrags"), rcd.samples, rcd.downsampler);
		et.intronOutPw = cmd.getOptionalWriter("intronout");
		et.setTargetGenes(genelist);
		et.setCoverageOutDir(bigbedout);
		// The handler only enqueues, so all file writing happens on the consumer thread.
		rcd.setCountHandler((_g, _m) -> et.add(_m));
		
		et.start();
		rcd.process(nthreads, null);
		// Set once process returns; run then drains the remaining queue and closes the writers.
		et.finished = true;

	}

}
