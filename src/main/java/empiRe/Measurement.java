/*
 * Holds one feature's positive signals for the replicates of two conditions and carries it through
 * a pipeline. Measurements are read from a table or built directly, then normalized in place: a
 * factor function (total, DESeq-style or ratio based) yields one factor per replicate column, and
 * normMes/norm multiply the columns by it. Groups of child measurements keyed by a parent can be
 * merged, either by summing or by fitting pairwise replicate log ratios with a ratio optimizer.
 * T-tests with Benjamini-Hochberg adjustment then fill per-measurement or TInfo results, which
 * PerformanceResult scores against the is_true label; plots and tables read the same data. The
 * merged and log-value caches go stale whenever data changes, so every in-place edit must null
 * them.
 */
package empiRe;

import static java.lang.Math.abs;
import static java.lang.Math.log;
import static lmu.utils.ImageUtils.concat;
import static lmu.utils.ImageUtils.vconcat;
import static lmu.utils.IteratorUtils.rangev;
import static lmu.utils.MapBuilder.updateV;
import static lmu.utils.NumUtils.getHomoscedaticTTest;
import static lmu.utils.NumUtils.getTTestPvalue;
import static lmu.utils.NumUtils.getTTestStat;
import static lmu.utils.NumUtils.logN;
import static lmu.utils.NumUtils.mean;
import static lmu.utils.NumUtils.sort;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.applyIndex;
import static lmu.utils.ObjectGetter.buildReverseMap;
import static lmu.utils.ObjectGetter.cloneVector;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filter_and_apply;
import static lmu.utils.ObjectGetter.filter_and_map;
import static lmu.utils.ObjectGetter.first;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.toVector;
import static lmu.utils.VectorUtils.join;
import static lmu.utils.VectorUtils.pack;
import static lmu.utils.VectorUtils.slice;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FoldChangeOptimizer;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RatioOptimizer;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

/**
 * Each instance owns its data pair and the caches derived from it; the statistic fields are
 * written only by calcT and the doTtest adjustment.
 */
public class Measurement {
	String id;
	Integer charge;
	String modification;
	/**
	 * log2 of the ratio of condition 2's mean to condition 1's mean, set by calcT.
	 */
	public double fc;
	public double t_pval;
	public double t_fdr;
	/**
	 * Starts at 1 and stays there when calcT skips the log-scale test, so such measurements carry
	 * the largest possible p-value into the adjustment.
	 */
	public double t_log_pval = 1;
	public double t_log_fdr;
	/**
	 * Set by calcT to -log10 of t_pval, e.g. p = 0.001 gives 3.
	 */
	double weight;
	double stat = 0;
	double log_stat = 0;
	/**
	 * Ground-truth label; the performance results and the plots split measurements by it.
	 */
	public boolean is_true;
	
	/**
	 * First element is condition 1's replicate signals, second is condition 2's; most methods
	 * index it with a boolean where true selects condition 1.
	 */
	UPair<Vector<Double>> data;
	Vector<Double> merged;

	
	/**
	 * Works on log2 values with NaN and zero dropped, so it differs from fc, which takes the log
	 * of the ratio of raw means. Example: condition 1 signals 4 and 4, condition 2 signals 16 and
	 * 16 give 4 - 2 = 2.
	 */
	public double getMeasurableFoldChange() {
		UPair<Vector<Double>> logData = getUsableLogValues();
		double lm1 = mean(logData.getFirst());
		double lm2 = mean(logData.getSecond());
		return lm2-lm1;
	}
	
	public Measurement(String id, Vector<Double> signal1,Vector<Double> signal2) {
		this.id = id;
		this.data = UPair.createU(signal1,signal2);
	}
	
	public Measurement(String id, Vector<Double> s1,Vector<Double> s2, boolean is_true) {
		this(id, s1, s2);
		this.is_true = is_true;
	}
	
	public Measurement(String id,Integer charge,
			Vector<Double> signal1, Vector<Double> signal2) {
		this.id = id;
		this.charge = charge;
		this.data = UPair.createU(signal1, signal2);
	}
	public Measurement(String id,Integer charge,String modification,
			Vector<Double> signal1, Vector<Double> signal2) {
		this.id = id;
		this.charge = charge;
		this.modification = modification;
		this.data = UPair.createU(signal1, signal2);
	}
	
	public String getId() {
		return id;
	}

	public String getMod() {
		return modification;
	}

	public Integer getCharge() {
		return charge;
	}
	
	/**
	 * Filled on the first call and kept. Of the methods here that change data, only normMes and
	 * shift reset it.
	 */
	UPair<Vector<Double>> logValueCache = null;
	/**
	 * logGetter keeps one entry per replicate and puts NaN where a signal is zero or NaN, so
	 * positions still line up with data.
	 */
	public UPair<Vector<Double>> getLogValues() {
		if (logValueCache != null) {
			return logValueCache;
		}
		return logValueCache = UPair.createU(
			logGetter.apply(data.getFirst()),
			logGetter.apply(data.getSecond())
		);
	}

	/**
	 * Same lifetime as logValueCache and cleared together with it; unlike getLogValues the vectors
	 * are shorter than data when zeros are dropped.
	 */
	UPair<Vector<Double>> usableLogCache = null;
	public UPair<Vector<Double>> getUsableLogValues() {
		if (usableLogCache != null) {
			return usableLogCache;
		}
		return usableLogCache = UPair.createU(
			okLogGetter.apply(data.getFirst()),
			okLogGetter.apply(data.getSecond())
		);
		
	}
	
	/**
	 * Copies both signal vectors, id, charge, modification and the label; computed statistics and
	 * caches are not carried over.
	 */
	public Measurement clone() {
		Measurement ret = new Measurement(
			this.id, 
			this.charge,
			this.modification,
			cloneVector(data.getFirst()),
			cloneVector(data.getSecond())
		);
		ret.is_true = this.is_true;
		return ret;
	}

	public int getNumRep(boolean first) {
		
		return data.get(first).size();
	}
	
	/**
	 * Removes in place and shifts later replicates down by one index; returns this so calls can be
	 * chained.
	 */
	public Measurement removeReplicate(boolean first, int rep_id) {
		data.get(first).removeElementAt(rep_id);

		return this;
	}

	public Measurement removeData() {
		data.getFirst().clear();
		data.getSecond().clear();
		return this;
	}
	
	
	
	/**
	 * Holds condition 1's replicates followed by condition 2's, so index i < n1 belongs to
	 * condition 1. addSignals, addData, normMes and shift reset the cache.
	 */
	public Vector<Double> getMerged() {
		if (merged != null) {
			return merged;
		}
		return merged = VectorUtils.join(
			data.getFirst(),
			data.getSecond()
		);
	}

	/**
	 * Counts strictly positive signals, so NaN and negative values are not counted.
	 */
	public int getNumNotNull(boolean first) {
		return ObjectGetter.filteredSize(data.get(first), d->d>0);
	}

	/**
	 * Drops non-positive signals from each condition and returns null if either side keeps fewer
	 * than minnull values, e.g. minnull 2 with only one positive replicate. The t-test runs on
	 * natural logs when log is set, while fc is always log2 of the ratio of the raw positive
	 * means.
	 */
	public TInfo calcTIgnoreZeros(int minnull, boolean log, boolean homoscedastic) {
		Vector<Double> c1 = ObjectGetter.filter(data.getFirst(), d->d>0);
		Vector<Double> c2 = ObjectGetter.filter(data.getSecond(), d->d>0);
		if ((c1.size() < minnull) || (c2.size() < minnull)) {
			return null;
		}
		
		Vector<Double> c1_for_ttest = log ?
			ObjectGetter.map(c1, d -> log(d))
			:
			c1;
		Vector<Double> c2_for_ttest = log ?
			ObjectGetter.map(c2, d -> log(d))
			:
			c2;
		
		TInfo info = new TInfo();
		info.m = this;
		info.t_pval = homoscedastic ? 
			getHomoscedaticTTest(c1_for_ttest, c2_for_ttest)
			:
			getTTestPvalue(c1_for_ttest, c2_for_ttest)
		;
		info.fc = logN(NumUtils.mean(c2)/NumUtils.mean(c1),2);
		info.t_stat = getTTestStat(c1_for_ttest, c2_for_ttest);
		return info;
	}
	
	
	public static PerformanceResult getTTestPerformance(Vector<Measurement> mes, int minnull, boolean log) {
		return getTTestPerformance(mes, minnull, log, false);
	}	
		
		
	/**
	 * Measurements rejected by calcTIgnoreZeros are left out, and the adjusted p-values are
	 * written back into each TInfo's t_fdr.
	 */
	public static Vector<TInfo> getTtestResults(
			Vector<Measurement> mes, int minnull, boolean log, boolean homoscedastic) {
		
		Vector<TInfo> ret = ObjectGetter.map_and_filter(mes, 
			m->m.calcTIgnoreZeros(minnull, log, homoscedastic),
			m->m!=null
		);
		BenjaminiHochberg.adjust_pvalues(ret, t -> t.t_pval, p -> p.getFirst().t_fdr = p.getSecond());
		return ret;
	}		
	
	public static PerformanceResult getTTestPerformance(Vector<Measurement> mes, int minnull, boolean log, boolean homoscedastic) {
		return getTTestPerformance(mes, minnull, log, homoscedastic, 0);
	}
	
	/**
	 * The result is ranked by t_pval (the false flag is passed where doTtest passes true for its
	 * statistic scores), counts as significant at t_fdr <= 0.05 with |fc| >= min_fc, and writes
	 * each entry's rank back into TInfo.rank.
	 */
	public static PerformanceResult getTTestPerformance(Vector<Measurement> mes, int minnull, boolean log, boolean homoscedastic, double min_fc) {
		
		Vector<TInfo> ret = getTtestResults(mes, minnull, log, homoscedastic);
		return new PerformanceResult(
				String.format("T homoscedatic: %s log: %s minnull: %s", homoscedastic, log, minnull),
				ret,
				t -> t.t_pval,
				t -> t.m.is_true,
				false,
				t -> t.t_fdr<=0.05 && abs(t.fc) >= min_fc,
				(t,rank) -> t.rank = rank);
	}

	
	
	/**
	 * Does nothing when any signal equals the minimum value 0, leaving the earlier statistics in
	 * place. The raw-scale p-value, weight, fc and statistic are always set after that check; the
	 * log-scale pair is set only when no natural log is NaN, which a negative signal would cause.
	 */
	public void calcT() {
		if (getMinIntensity() == 0) {
			return;
		}
		Vector<Double> c1 = ObjectGetter.map(data.getFirst(), d -> log(d));
		Vector<Double> c2 = ObjectGetter.map(data.getSecond(), d -> log(d));

		t_pval = getTTestPvalue(data.getFirst(), data.getSecond());
		weight = -logN(t_pval, 10);
		fc = logN(NumUtils.mean(toVector(data.getSecond()))/NumUtils.mean(toVector(data.getFirst())),2);
		stat = getTTestStat(toVector(data.getFirst()), ObjectGetter.map(data.getSecond(), d->d));

		Vector<Double> both_c = VectorUtils.join(c1, c2);
		if (ObjectGetter.filteredSize(both_c, d->Double.isNaN(d)) > 0) {
			return;
		}
		
		t_log_pval = getTTestPvalue(c1, c2);
		log_stat = getTTestStat(c1, c2);
	}

	
	
	/**
	 * i and j index the merged vector, so values from n1 upward refer to condition 2.
	 */
	public boolean canTrustReplPair(int i, int j) {
		return getMerged().get(i) > 0 && getMerged().get(j) > 0;
	}
	
	
	public UPair<Vector<Double>> getData() {
		return data;
	}

	public double getMeanFC() {
		return getFCs(true).get(0);
	}

	/**
	 * Adds signals element by element for as many replicates as signals holds per condition; data
	 * must be at least that long.
	 */
	public void addSignals(UPair<Vector<Double>> signals) {
		for (int i=0;i<2;i++) {
			int num = signals.get(i == 0).size();
			for (int j=0;j<num;j++) {
				data.get(i == 0).set(j, data.get(i == 0).get(j) + signals.get(i == 0).get(j));
			}
		}
		merged = null;
	}

	public void addData(Vector<Double> toAdd, Boolean first) {
		data.get(first).addAll(toAdd);
		merged = null;
	}
	
	/**
	 * Totals are summed per replicate column over children whose merged signals contain no zero;
	 * each column's factor is the mean of all totals divided by its own total. Example: totals 100
	 * and 300 give mean 200 and factors 2.0 and 0.667. Every child, zeros included, is then scaled
	 * by its column's factor into a clone, and the keys are cloned too.
	 */
	public static HashMap<Measurement, Vector<Measurement>> getStandardTotalNormedPep(HashMap<Measurement, Vector<Measurement>> mMap) {
		Measurement m0 = first(mMap.values()).get(0);
		UPair<Vector<Double>> totals = UPair.createU(mapIndex(m0.getNumRep(true), (i)->0d),
											   mapIndex(m0.getNumRep(false), (i)->0d));
		for (Entry<Measurement, Vector<Measurement>> p : mMap.entrySet()) { 
			// only measurements without any zero signal contribute to the totals
			Vector<Measurement> valid = ObjectGetter.filter(p.getValue(), m -> ObjectGetter.filteredSize(m.getMerged(), d -> d == 0) == 0);
			if (valid.size() == 0) {
				continue;
			}
			Measurement m_v = p.getKey().clone();
			// Clears the clone's signals so that adding each valid child yields a per-parent sum.
			applyIndex(m_v.getNumRep(true), (i) -> {
				m_v.getData().get(true).set(i, 0d);
			});
			applyIndex(m_v.getNumRep(false), (i) -> {
				m_v.getData().get(false).set(i, 0d);
			});
			apply(valid, m -> {
				m_v.addSignals(m.getData());
			});
			for (boolean n:toVector(true,false)) {
				for (Measurement m:valid) {
					Vector<Double> rep = m.getData().get(n);
					Vector<Double> nT = totals.get(n);
					for (int i=0;i<rep.size();i++) {
						nT.set(i, nT.get(i) + rep.get(i));
					}
				}
			}
		}

		System.out.printf("totals: %s\n", totals);
		double t_avg = NumUtils.mean(join(totals.getFirst(),totals.getSecond()));
		Vector<Double> normed_values = ObjectGetter.map(join(totals.getFirst(),totals.getSecond()), n->t_avg/n);
		System.out.printf("NORMV: %s\n", normed_values);

		HashMap<Measurement, Vector<Measurement>> normed = new HashMap<>();
		// Replicate counts come from the first child of the first map value, so all children must
		// share that layout for the slicing below.
		int n1 = m0.getNumRep(true);
		int tot = n1 + m0.getNumRep(false);
		
		for (Entry<Measurement, Vector<Measurement>> p : mMap.entrySet()) { 
			normed.put(
				p.getKey().clone(),
				map(p.getValue(), m -> {
					Vector<Double> joined = VectorUtils.join(m.getData().getFirst(), m.getData().getSecond());
					Vector<Double> normed_joined = mapIndex(tot, i -> joined.get(i)* normed_values.get(i));
					Measurement normed_m = m.clone();
					normed_m.data = UPair.createU(
							VectorUtils.slice(normed_joined, 0, n1),
							VectorUtils.slice(normed_joined, n1, tot)
					);
					return normed_m;
				})
			);
		}
		return normed;
	}
	
	
	/**
	 * Each parent becomes one measurement whose signals are the element-wise sums of its children,
	 * shaped like the key and carrying the key's id and label.
	 */
	public static Vector<Measurement> getSummed(HashMap<Measurement, Vector<Measurement>> mMap) {
		Vector<Measurement> ret = new Vector<>();
		for (Entry<Measurement, Vector<Measurement>> p : mMap.entrySet()) { 
			Measurement m = new Measurement(p.getKey().id,
					ObjectGetter.map(p.getKey().data.getFirst(), d->0.0),
					ObjectGetter.map(p.getKey().data.getSecond(), d->0.0),
					p.getKey().is_true
			);
			apply(p.getValue(), mm->m.addSignals(mm.getData()));
			ret.add(m);
		}
		return ret;
	}
	
	/**
	 * Sums children per parent, then rescales those sums with total-intensity factors.
	 */
	public static Vector<Measurement> getStandardTotalNormed(HashMap<Measurement, Vector<Measurement>> mMap) {
		

		Vector<Measurement> ret = getSummed(mMap);
		Measurement.normalize(ret, NormalizationType.TOTAL);		
		return ret;
	}
	
	public static Vector<Measurement> getStandardMQOpt(HashMap<Measurement, Vector<Measurement>> mMap, int threadNum) {
		return combineToSingleMaxQuant(new RatioOptimizerSettings(), mMap, threadNum);
	}
	

	/**
	 * A group of one reuses that child's data pair directly; otherwise the children's merged
	 * vectors are fitted together and the result is split back at the first n1 entries.
	 */
	public static Measurement combineToSingleMaxQuant(RatioOptimizerSettings settings, Measurement m0, Vector<Measurement> mg) {
		Measurement m = new Measurement(m0.id,null,null);		
		m.is_true = m0.is_true;
		if (mg.size() == 1) {
			m.data = mg.get(0).data;
			return m;
		}
		
		int n1 = m0.data.getFirst().size();
		int n2 = m0.data.getSecond().size();
		Vector<Double> scfcs = combineToSingleMaxQuant(settings, 
			map(mg, mm -> mm.getMerged())
		);
		m.data = UPair.createU(
			VectorUtils.slice(scfcs, 0, n1),
			VectorUtils.slice(scfcs, n1, n1+n2)
		);
		return m;
	}
	
	/**
	 * Every input vector is one child's merged replicates. For each pair of indices i < j where
	 * both signals are non-zero and not NaN, log2(s_i/s_j) is stored with the smaller signal.
	 * Children with at least two usable signals add their sum to totalIntensity, which scales the
	 * optimizer's result back to signal units.
	 */
	public static Vector<Double> combineToSingleMaxQuant(RatioOptimizerSettings settings, Vector<Vector<Double>> mgs) {
		double totalIntensity = 0;
		int validRuns = 0;
		
		// pairwise log2 ratios (with the smaller signal) for every pair of replicate indices
		HashMap<UPair<Integer>,Vector<UPair<Double>>> conData = new HashMap<>();
		for (Vector<Double> mg:mgs) {
			Vector<Double> components = new Vector<>();
			for (int i=0;i<mg.size();i++) {
				if (Double.isNaN(mg.get(i)) || mg.get(i) == 0) {
					continue;
				}

				components.add(mg.get(i));
				
				for (int j = i+1; j < mg.size();j++) {
					if (Double.isNaN(mg.get(j)) || mg.get(j) == 0 || i == j) {
						continue;
					}
					
					double fc = logN(mg.get(i)/mg.get(j),2);
					
					updateV(
							conData, 
							UPair.createU(i,j), 
							UPair.createU(fc,Math.min(mg.get(i),mg.get(j))));

				}
			}
			if (components.size() < 2) {
				continue;
			}
			totalIntensity += NumUtils.sum(components);
			validRuns++;
		}

		// A replicate pair is used only if at least two children observed it.
		int minObservations = 2;

		HashMap<Integer,Vector<Integer>> condData = new HashMap<>();
		for (Entry<UPair<Integer>,Vector<UPair<Double>>> cd:conData.entrySet()) {
			if (cd.getValue().size() < minObservations) {
				continue;
			}

			int f = cd.getKey().getFirst();
			int s = cd.getKey().getSecond();
			updateV(condData, f,s);
			updateV(condData, s,f);
			
		}		
		
		// A replicate index enters the fit only if it belongs to some pair that passed the
		// observation threshold.
		Vector<Boolean> containedMask = mapIndex(mgs.get(0).size(), 
			(i) -> 
			condData.containsKey(i));
		int containedSize = ObjectGetter.filteredSize(containedMask, t->t);
			
		// Maps between full replicate indices and the optimizer's compact ones, with -1 for
		// left-out replicates. Example: mask true, false, true gives realToOptMap 0, -1, 1 and
		// optToRealMap 0, 2.
		Vector<Integer> realToOptMap = mapIndex(containedMask.size(), n->0);
		Vector<Integer> optToRealMap = new Vector<>();//->contained index to real index
		for (int i=0;i<containedMask.size();i++) {
			if (!containedMask.get(i)) {
				realToOptMap.set(i,-1);
				continue;
			}
			
			realToOptMap.set(i,optToRealMap.size());
			optToRealMap.add(i);
		}
		
		RatioOptimizer opt = new RatioOptimizer(containedSize);
		for (Entry<UPair<Integer>,Vector<UPair<Double>>> cd:conData.entrySet()) {
			if (cd.getValue().size() < minObservations) {
				continue;
			}

			// The pair's observations are sorted by their log ratio before selectMedian picks the
			// representative value, which is added with weight 1.
			double median = settings.selectMedian(
			sort(cd.getValue(), p->p.getFirst(), false));
			opt.addPoint(realToOptMap.get(cd.getKey().getFirst()),
						 realToOptMap.get(cd.getKey().getSecond()), 
						 median,1d
			);
			// replicates of the same condition are additionally pulled towards a ratio of 0
			if (settings.replicate_weight != null && settings.r2cond != null) {
				// Both replicates map to the same condition, so the difference of their condition
				// numbers is 0.
				if (0 == settings.r2cond.get(cd.getKey().getFirst()) -
					     settings.r2cond.get(cd.getKey().getSecond())) 
				{
					opt.addPoint(realToOptMap.get(cd.getKey().getFirst()),
								 realToOptMap.get(cd.getKey().getSecond()), 
								 0,settings.replicate_weight
					);
				}
			}
		}

		// Replicates left out of the fit, or all replicates if the optimizer yields nothing, stay
		// at 0.
		Vector<Double> ret = map(realToOptMap, i -> 0d);
		Vector<Double> result = opt.optimize(100);
		if (result == null || result.size() == 0) {
			return ret;
		}
		
		for (int i=0;i<result.size();i++) {
			ret.set(
				optToRealMap.get(i), 
				result.get(i) * totalIntensity);
		}
		return ret;
	}

	
	/**
	 * Entries are packed into blocks of max(2, size / (5 * tnum)), e.g. 1000 entries on 4 threads
	 * give blocks of 50. Each block builds its results locally and appends them to ret under a
	 * lock on ret.
	 */
	public static Vector<Measurement> combineToSingleMaxQuant(RatioOptimizerSettings settings, HashMap<Measurement, Vector<Measurement>> mMap, int tnum) {

		int blocksize = Math.max(2, (int)(mMap.size()/(5.*tnum)));
		
		Vector<Measurement> ret = new Vector<>();		
		ThreadUtils.runLambdas(pack(toVector(mMap.entrySet()),blocksize), l -> {
			Vector<Measurement> temp = new Vector<>();			
			for (Entry<Measurement, Vector<Measurement>> mm : l) {
				temp.add(Measurement.combineToSingleMaxQuant(settings,mm.getKey(), mm.getValue()));		
			}
			synchronized (ret) {
				ret.addAll(temp);
			}
		}, tnum, 100, true, -1, null);		
		return ret;
	}
	
	
	public static enum NormalizationType {DESEQ, RATIO, TOTAL};
	
	/**
	 * Controls how selectMedian picks a representative ratio and whether same-condition replicate
	 * pairs get an extra pull towards 0.
	 */
	public static class RatioOptimizerSettings {
		boolean use_median = true;
		int even_median_shift = 0;
		boolean median_avg = false;
		Double replicate_weight = null;
		HashMap<Integer,Integer> r2cond;
		/**
		 * Collects |fc1 - fc2| for each even-sized selection that uses the shift or averaging; the
		 * lock lets parallel blocks add to it.
		 */
		public Vector<Double> abs_shifts = new Vector<>();
		
		/**
		 * For an odd count the middle element is returned, e.g. 5 values give index 2. For an even
		 * count start is the upper middle (4 values give index 2); with a shift of -1 the second
		 * value is index 1, and median_avg returns the mean of indices 1 and 2, otherwise index 1
		 * alone.
		 */
		public double selectMedian(Vector<UPair<Double>> fcs) {
			int start = (int)(fcs.size()*0.5);
			
			if (fcs.size()%2 != 0) {
				return fcs.get(start).getFirst();// take median..
			}

			if (even_median_shift == 0 && !this.median_avg) {
				return fcs.get(start).getFirst();// take median..
			}
			
			int start2 = start+even_median_shift;
			double fc1 = fcs.get(start).getFirst();
			double fc2 = fcs.get(start2).getFirst();
			
			synchronized (abs_shifts) {
				abs_shifts.add(abs(fc1 - fc2));
			}
			if (this.median_avg) {
				return 0.5 * (fc1 + fc2);
			}
			
			return fc2;
		}
		
		public RatioOptimizerSettings(){}
		/**
		 * r2cond is built only when replicateWeight is non-null: indices 0 to r1-1 map to
		 * condition 0 and r1 to r1+r2-1 to condition 1, e.g. r1 = 3, r2 = 2 gives 0,0,0,1,1.
		 */
		public RatioOptimizerSettings(int r1, int r2, Double replicateWeight, int evenShift, boolean mean) {
			this.replicate_weight = replicateWeight;
			this.even_median_shift = evenShift;
			this.median_avg = mean;
			if (replicateWeight == null) {
				return;
			}
			
			r2cond = new HashMap<>();
			applyIndex(r1, d->{
				r2cond.put(d,0);
			});
			
			apply(rangev(r1, r1+r2), d->{
				r2cond.put(d,1);
			});
		}
	}

	/**
	 * Multiplies the chosen condition's replicate columns of every measurement in place; caches
	 * are cleared first so later reads recompute from the scaled data.
	 */
	public static Vector<Measurement> normMes(Vector<Measurement> obj, Vector<Double> normVals, boolean condition) {
		Function<Measurement,Vector<Double>> access = new Function<Measurement, Vector<Double>>() {
			public Vector<Double> apply(Measurement arg0) {
				return arg0.data.get(condition);
			}
		};
		apply(obj, m -> {m.merged = null; m.logValueCache = m.usableLogCache = null;});
		return norm(obj, access, normVals);
	}
	
	/**
	 * Only rows whose minimum is above 0 count. Each column's factor is the smallest column sum
	 * divided by that column's sum, so the lowest-total column gets 1.0; sums 100 and 200 give 1.0
	 * and 0.5. Throws if no positive value is left for a column.
	 */
	public static Vector<Double> getTotalFactors(Vector<Vector<Double>> data) {
		Logger log = LogConfig.getLogger();
		log.info("total factors on %d x %d", data.size(),data.get(0).size());
		// If no row has all values positive, the next line's get(0) fails before the per-column
		// check.
		data = ObjectGetter.filter(data, v->NumUtils.min(v) > 0);

		int n_cols = data.get(0).size();
		
		Vector<Double> normFactors = new Vector<>();
		for (int col:rangev(n_cols)) {
			Vector<Double> selected = ObjectGetter.map_and_filter(
					data, v->v.get(col), d->d>0);
			
			if (selected.size() == 0) {
				throw new FRuntimeException("cannot normalize as %d/%d of replicates have only 0 values", col, n_cols);
			}

			normFactors.add(NumUtils.sum(selected));
		}
		
		double min =  NumUtils.min(normFactors);
		normFactors = ObjectGetter.map(normFactors, 
			d -> min / d);

		log.info("total norm factors: %s", 
				StringUtils.joinObjects(",", normFactors,
				d->String.format("%.3f",d)));
		return normFactors;
	}
	
	/**
	 * For each row the product of its values is reduced to a geometric mean and every value is
	 * divided by it; each column's factor is the median of those ratios. Example: a row 2 and 8
	 * has geometric mean 4, contributing 0.5 and 2. Zero values make the product 0 and the ratios
	 * non-finite, so callers pass rows without zeros.
	 */
	public static Vector<Double> getDeSeqFactors(Vector<Vector<Double>> data) {
		Logger log = LogConfig.getLogger();
		
		// The minima are only sorted and logged; they do not feed the factors.
		Vector<Double> mins = new Vector<>();
		for (Vector<Double> data2:data) {
			Vector<Double> size_s = ObjectGetter.filter(data2, d->d>0);
			if (size_s.size() == 0) {
				continue;
			}
			mins.add(NumUtils.min(size_s));
		}
		Collections.sort(mins);
		
		log.trace("min distrib: %s", NumUtils.getNumInfo(mins).getInfoWithQ());
		
		double pseudo = 0;
		log.trace("pseudo: %2.2f", pseudo);
				
		// per sample: signals divided by the geometric mean of their row
		Vector<Vector<Double>> per_sample = mapIndex(data.get(0).size(), 
				(i) -> new Vector<Double>());
		
		for (Vector<Double> data2:data) {
			double psn = 1;
			for (int i=0;i<data2.size();i++) {
				psn *= (pseudo + data2.get(i));
			}
			double pr = 1d/(Math.pow(psn,1d/data2.size()));
			
			applyIndex(data2.size(), (i) -> per_sample.get(i).add(
				data2.get(i)*pr
			));
			
		}
		
		int i=0;
		
		Vector<Double> ret = new Vector<>();
		for (i=0;i<per_sample.size();i++) {
			Vector<Double> values = per_sample.get(i);
			NumUtils.BasicNumberInfo info = NumUtils.getNumInfo(values);
			log.trace("sample: %d distrib: %s\n", i, info.getInfoWithQ());
			ret.add((Double) info.median);
		}

		log.trace("De-seq norm ready got : BG: %s\n", ret);
		return ret;
	}
	

	/**
	 * Every ordered pair of non-zero columns j != k in each row is handed to the optimizer,
	 * weighted 1 unless both functions are given, in which case filterGetRatio of
	 * ratioGetFirst(v_j, v_k) supplies the weight. Every column pair then gets target 0, and the
	 * fitted values are divided by their mean so they average 1.
	 */
	public static Vector<Double> getRatioNormalizedFactors(
			Vector<Vector<Double>> data,
			BiFunction<Double,Double,Double> ratioGetFirst, 
			Function<Double,Double> filterGetRatio) {
		FoldChangeOptimizer opt = new FoldChangeOptimizer(data.get(0).size());
		for (int i=0;i<data.size();i++) {
			Vector<Double> v = data.get(i);
			for (int j=0;j<v.size();j++) {
				if (v.get(j) == 0) {
					continue;
				}

				for (int k=0;k<v.size();k++) {
					if (j == k || v.get(k) == 0) {
						continue;
					}
					double weight = 1;
					if (ratioGetFirst != null && filterGetRatio != null) {
						weight = filterGetRatio.apply(ratioGetFirst.apply(v.get(j), v.get(k)));
					}
					opt.addSignals(j, k, v.get(j), v.get(k), weight);
				}
			}
		}
		for (int i=0;i<data.get(0).size();i++) {
			for (int j=0;j<data.get(0).size();j++) {
				if (i == j) {
					continue;
				}
				opt.setTarget(i, j, 0);
			}
		}
		Vector<Double> fcs = opt.optimize();
		return ObjectGetter.map(fcs, fc -> fc/mean(fcs));
	}
	
	/**
	 * Returns multiplicative factors for all variants: DESeq medians are inverted, since they
	 * measure how much a column is above the row average.
	 */
	public static Vector<Double> getNormFactors(
			Vector<Vector<Double>> data,
			NormalizationType nt, 
			BiFunction<Double,Double,Double> ratioGetFirst, 
			Function<Double,Double> filterGetRatio
	) {
		Vector<Double> normed_values = null;
		switch (nt) {
			case DESEQ:
				normed_values = map(getDeSeqFactors(data), f -> 1/f);
				break;
			case RATIO:
				normed_values = getRatioNormalizedFactors(data, ratioGetFirst, filterGetRatio);
				break;
			case TOTAL:
				normed_values = getTotalFactors(data);
				break;
			default:
				throw new FRuntimeException("not yet implemented");
		}
		return normed_values;
	}

	
	/**
	 * Factors come from measurements with all signals positive but are applied to all of them,
	 * after rescaling to mean 1: 1.0 and 0.5 become 1.333 and 0.667. The first measurement's
	 * condition 1 size decides where the factor vector is split.
	 */
	public static void normalize(Vector<Measurement> mes, NormalizationType nt) {
		Vector<Vector<Double>> data = ObjectGetter.filter_and_map(mes, 
			m -> m.getMinIntensity() > 0, m -> m.getMerged());
		Vector<Double> normed_values = getNormFactors(data, nt, null, null);
		
		double avg = NumUtils.mean(normed_values);
		normed_values = map(normed_values, v->v/avg);
		
		int conditionSize = mes.get(0).data.getFirst().size();
		normMes(mes, slice(normed_values, 0, conditionSize), true);
		normMes(mes, slice(normed_values, conditionSize, normed_values.size()), false);
	}
	
	public static void normalizeWithinConditions(Vector<Measurement> mes, NormalizationType nt) {
		normalizeWithinConditions(mes, nt, null, null);
	}	
	/**
	 * Each condition gets its own factors from its own columns only, so the relative level between
	 * the two conditions is left unchanged.
	 */
	public static void normalizeWithinConditions(Vector<Measurement> mes, NormalizationType nt,
			BiFunction<Double,Double,Double> ratioGetFirst, 
			Function<Double,Double> filterGetRatio) {
		System.out.printf("will normalize %d,%d samples\n", mes.get(0).data.getFirst().size(),mes.get(0).data.getSecond().size());
		
		Vector<Measurement> data2 = filter(mes, m -> m.getMinIntensity() > 0);
		
		data2 = sort(data2, m -> m.getMean(true)+m.getMean(false), false);
		// Keeps every step-th of the sorted measurements, e.g. 12000 measurements give step 2; the
		// factors below are computed from data2.
		int step = Math.max(1, (int)(data2.size() / 5000.));
		Vector<Measurement> selected = new Vector<>();
		for (int i=0;i<data2.size();i+=step) {
			selected.add(data2.get(i));
		}
		System.out.printf("selected %d/%d samples\n", selected.size(), data2.size());
		Vector<Double> normed_values1 = getNormFactors(
			map(data2,m->m.data.getFirst()), 
			nt,
			ratioGetFirst, 
			filterGetRatio);
		Vector<Double> normed_values2 = getNormFactors(
			map(data2,m->m.data.getSecond()), 
			nt, 
			ratioGetFirst, 
			filterGetRatio);

		normMes(mes, normed_values1, true);
		normMes(mes, normed_values2, false);
	}

	/**
	 * Condition 2 is skipped when null or empty, so a one-sided measurement still returns
	 * condition 1's minimum.
	 */
	public double getMinIntensity() {
		double ret = NumUtils.min(data.getFirst());
		if (data.getSecond() == null || data.getSecond().size() == 0) {
			return ret;
		}
		return Math.min(ret, NumUtils.min(data.getSecond()));
	}
	
	public static Vector<Measurement> filterByMinIntensity(Vector<Measurement> data, double d) {
		return filter(data, m -> m.getMinIntensity() > d);
	}
	/**
	 * Divides condition 2's signals by 2^factor, e.g. factor 1 halves them, lowering every log2
	 * fold change by factor. The vector is replaced, not edited, and all caches are cleared.
	 */
	public static void shift(Vector<Measurement> data, double factor) {
		double fc = 1/Math.pow(2,factor);
		for (Measurement m:data) {
			m.data.setSecond(
				ObjectGetter.map(m.data.getSecond(), d -> d * fc)
			);
			m.merged = null; m.logValueCache = m.usableLogCache = null;
		}
				
	}

	/**
	 * Draws one cumulative histogram per condition, replicate and label, taking replicate counts
	 * from the first measurement.
	 */
	public static BufferedImage getSignalDistribution(Vector<Measurement> data, boolean log, String title) {
		PlotCreator creator = new PlotCreator();

		
		for (int i=0;i<2;i++) {
			int nn = first(data).data.get(i == 0).size();
			for (int j=0;j<nn;j++) {
				boolean condition = i == 0;
				int replica = j;		
				
				Vector<Double> t_list = ObjectGetter.filter_and_map(
				data, m -> m.is_true, m -> m.data.get(condition).get(replica));
	
				Vector<Double> f_list = ObjectGetter.filter_and_map(
				data, m -> !m.is_true, m -> m.data.get(condition).get(replica));
	
				creator.cumhist(String.format("c: %d.%d (trues: %d)", i,j,t_list.size()), t_list, t_list.size(), false, true);
				creator.cumhist(String.format("c: %d.%d (falses: %d)", i,j,f_list.size()), f_list, f_list.size(), false, true);
			}
		}

		creator.setLabels("signal", "freq", "bottomright");
		creator.setLog(log, false);
		creator.setTitle(title);
		return creator.getImage(true);
	}

	/**
	 * Writes columns id, is_true, then c1.repN and c2.repN numbered from 1, sized by the first
	 * measurement; read expects these names.
	 */
	public static DataTable toTable(Vector<Measurement> data) {
		int num1 = data.get(0).data.getFirst().size();
		int num2 = data.get(0).data.getSecond().size();
		DataTable.HeaderGetterManager<Measurement> hg = DataTable.buildHeader(
				"id", (Measurement m) -> m.id
			).add("is_true", (m) -> m.is_true);
		
		applyIndex(num1, i  -> hg.add("c1.rep"+(i+1), (m) -> m.data.getFirst().get(i)));
		applyIndex(num2, i  -> hg.add("c2.rep"+(i+1), (m) -> m.data.getSecond().get(i)));
		
		return DataTable.buildTable(data, hg);
	}
	
	/**
	 * Replicate columns are those with ".rep" past the first character; their header order sets
	 * replicate order, and id and is_true are read as well.
	 */
	public static Vector<Measurement> read(File f) {
		Vector<String> headers = filter(FileUtils.getHeaders(f, "\t"), s -> s.indexOf(".rep") > 0);
		Vector<String> c1 = filter(headers, s -> s.startsWith("c1."));
		Vector<String> c2 = filter(headers, s -> s.startsWith("c2."));
		FileUtils.HeaderedReader hr = new FileUtils.HeaderedReader("\t").add("id").add("is_true");
		apply(headers, h -> hr.add(h));
		return toVector(FileUtils.getConvertedHrIterator(f, hr, false, (r) -> 
			new Measurement(
				r.getString("id"), 
				map(c1, s -> r.getDbl(s)),
				map(c2, s -> r.getDbl(s)),
				r.getBool("is_true")
			)
		));
	}
	

	public static void write(Vector<Measurement> data, File out) {
		Measurement.toTable(data).writeCSV(out);
	}

	/**
	 * Reads the companion file written by the map form of write: after skipping the header, column
	 * 0 (child id) maps to column 1 (parent id).
	 */
	public static HashMap<String, String> readPep2Parent(File table) {
		File parentMapFile = new File(table.getAbsolutePath()+".parentmap");
		HashMap<String, String> parent = new HashMap<>();
		Iterator<String[]> it = FileUtils.getFieldSetIterator(parentMapFile, "\t");
		it.next();//skip header
		apply(it, (f)->parent.put(f[0],f[1]));
		return parent;
	}
	
	/**
	 * Child ids are prefixed with the parent id and a dot so they stay distinct in one flat table;
	 * the side file records each new id's parent and label.
	 */
	public static void write(HashMap<Measurement, Vector<Measurement>> data, File out) {
		Vector<Measurement> flat = new Vector<>();
		HashMap<String,Measurement> np2p = new HashMap<>();
		apply(data.entrySet(), e -> {
			apply(e.getValue(), m -> {
				Measurement mm = m.clone();
				mm.id = e.getKey().getId()+"."+mm.getId();
				np2p.put(mm.id, e.getKey());
				flat.add(mm);
			});
		});
		PrintWriter parentMapWriter = FileUtils.getWriter(new File(out.getAbsolutePath()+".parentmap"));
		parentMapWriter.printf("id\tparent\tis_true\n");
		apply(np2p.entrySet(), p -> parentMapWriter.printf("%s\t%s\t%s\n", p.getKey(),p.getValue().getId(), p.getValue().is_true));
		parentMapWriter.close();
		
		Measurement.toTable(flat).writeCSV(out);
	}
	

	/**
	 * Scales element i of every getter vector by normed_values[i] in place, so each getter vector
	 * needs at least as many elements as there are factors.
	 */
	static <A> Vector<A> norm(Vector<A> toNorm, Function<A, Vector<Double>> getter, Vector<Double> normed_values) {
		int ssize = normed_values.size();
		for (int i=0;i<ssize;i++) {
			int index = i;
			double v = normed_values.get(i);
			apply(toNorm, m -> getter.apply(m).set(index,v*getter.apply(m).get(index)));
		}
		return toNorm;
	}

	/**
	 * Scales both conditions by getMeanNormFactors into a new measurement without changing this
	 * one; charge, modification and label are not copied.
	 */
	public Measurement getMeanNormedMeasurment() {
		UPair<Double> norm_factors = getMeanNormFactors();
		return new Measurement(this.id,
			ObjectGetter.map(getData().getFirst(), (x) -> norm_factors.getFirst()*x),
			ObjectGetter.map(getData().getSecond(), (x) -> norm_factors.getSecond()*x));
	}	
	
	/**
	 * Rejects only NaN and exact zero, so negative values pass.
	 */
	public static ObjectGetter.Filterer<Double> isOK = new ObjectGetter.Filterer<Double>() {
		public boolean filter(Double m) {
			return !Double.isNaN(m) && m != 0;
		}
	};
	
	/**
	 * Means use only isOK values. The condition with the higher mean is scaled down to the other:
	 * means 10 and 20 give factors 1 and 0.5.
	 */
	public UPair<Double> getMeanNormFactors() {
		Vector<Double> a = ObjectGetter.toSortedVector(
			ObjectGetter.filter(getData().getFirst(), isOK), 
			true
		);
		Vector<Double> b = ObjectGetter.toSortedVector(
			ObjectGetter.filter(getData().getSecond(), isOK), 
			true
		);
		NumUtils.getNumInfo(a);
		NumUtils.getNumInfo(b);
		double mean1 = mean(a);
		double mean2 = mean(b);
		if (mean1 < mean2) {
			return UPair.createU(1d,mean1/mean2);
		} else {
			return UPair.createU(mean2/mean1,1d);
		}
	}	
	
	static public Function<Vector<Double>,Vector<Double>> okLogGetter = new Function<Vector<Double>,Vector<Double>>(){
		public Vector<Double> apply(Vector<Double> signals) {
			return filter_and_map(signals, isOK, (x) -> NumUtils.logN(x, 2));
		}
	};
	
	static public Function<Vector<Double>,Vector<Double>> logGetter = new Function<Vector<Double>,Vector<Double>>(){
		public Vector<Double> apply(Vector<Double> signals) {
			return map(signals, (x) -> isOK.filter(x) ? NumUtils.logN(x, 2) : Double.NaN);
		}
	};
	
	public String toString() {
		return String.format("<%s %s vs %s>", id, 
			map(data.getFirst(), n->String.format("%.2f",n)), 
			map(data.getSecond(), n->String.format("%.2f",n))
		);
	}

	/**
	 * One measurement's t-test outcome from calcTIgnoreZeros; t_fdr is filled by getTtestResults
	 * and rank by the PerformanceResult callback.
	 */
	public static class TInfo {
		public int rank;
		public double t_pval;
		public double t_stat;
		public double t_fdr;
		public double fc;
		public Measurement m;
		public String toString() {
			return String.format("T: %s: p: %g fc: %2.2f", 
				m == null ? null : m.getId(), 
				t_pval, 
				fc
			);
		}
	}

	/**
	 * The same creator is reused for each call, and both axes are log scale.
	 */
	static BufferedImage scatter(PlotCreator creator, String xlab,String ylab, Vector<UPair<Double>> data, String title, boolean dens) {

		if (dens) {
			creator.dens_scatter("", data, d -> d.getFirst(), d -> d.getSecond());
		}else {
			creator.scatter("", data, d -> d.getFirst(), d -> d.getSecond());
			creator.abline("", null, null, 0d, 1d);
		}
		
		creator.setLog(true, true);
		creator.setLabels(xlab, ylab, null);
		creator.setTitle(title);
		return creator.getImage();
	}
	/**
	 * Covers every unordered pair of replicate columns across both conditions, false and true
	 * labels each in plain and density form. Index i0 >= c0n maps to condition 2 replicate i0 -
	 * c0n, e.g. c0n = 2 gives i0 = 3 as c2:1; 2 + 2 replicates yield 6 rows of 4 panels.
	 */
	public static BufferedImage getSignalScatterPlots(Vector<Measurement> data) {
	
		int c0n = data.get(0).data.getFirst().size();
		int c1n = data.get(0).data.getSecond().size();
		PlotCreator creator = new PlotCreator();
		
		Vector<BufferedImage> images = new Vector<>();
		
		int tot_reps = c0n + c1n;
		
		for (int i0 = 0; i0 < tot_reps;i0++) {
			boolean condition0 = i0 < c0n;
			int rep0 = i0 < c0n ? i0 : i0 - c0n;
			Function<Measurement,Double> getter0 = new Function<Measurement, Double>() {
				public Double apply(Measurement arg0) {
					return arg0.data.get(condition0).get(rep0);
				}
			};
			String name0 = String.format("%s:%d", condition0 ? "c1" : "c2",rep0);
			for (int i1 = i0+1;i1 < tot_reps; i1++) {
				boolean condition1 = i1 < c0n;
				int rep1 = i1 < c0n ? i1 : i1 - c0n;
				Function<Measurement,Double> getter1 = new Function<Measurement, Double>() {
					public Double apply(Measurement arg0) {
						return arg0.data.get(condition1).get(rep1);
					}
				};
				String name1 = String.format("%s:%d", condition1 ? "c1" : "c2",rep1);

				Vector<UPair<Double>> falses = ObjectGetter.filter_and_map(
					data,
					m -> !m.is_true,
					m -> UPair.createU(getter0.apply(m), getter1.apply(m))
				);
				Vector<UPair<Double>> trues = ObjectGetter.filter_and_map(
					data,
					m -> m.is_true,
					m -> UPair.createU(getter0.apply(m), getter1.apply(m))
				);
				
				images.add(
					concat(
						scatter(creator, name0, name1, falses, "label = false ", false),
						scatter(creator, name0, name1, falses, "label = false ", true),
						scatter(creator, name0, name1, trues, "label = true ", false),
						scatter(creator, name0, name1, trues, "label = true ", true)
					)
				);
			}
		}

		return vconcat(images);
	}
	
	public static BufferedImage getDistribPlotOverview(String title, 
			Vector<Measurement> data) 
	{
		return concat(
			getDistribPlot(title+"-all",data, false),
			getDistribPlot(title+"-between-mean",data, true)
		);
	}
	
	/**
	 * Histograms the log2 fold changes of each label, either one mean-based value per measurement
	 * or every cross-condition replicate pair.
	 */
	public static BufferedImage getDistribPlot(String title, 
			Vector<Measurement> data, boolean mean_only) {
		PlotCreator ret = new PlotCreator();
		
		Vector<Double> trues = new Vector<>();
		Vector<Double> falses = new Vector<>();
		
		filter_and_apply(data, m -> m.is_true, 
			m -> trues.addAll(m.getFCs(mean_only)));
		filter_and_apply(data, m -> !m.is_true, 
			m -> falses.addAll(m.getFCs(mean_only)));
		
		ret.hist("label:false ("+falses.size()+") ", falses, 300, false, true);	
		ret.hist("label:true ("+trues.size()+") ", trues, 300, false, true);
		
		ret.setLabels("log2(FC)", "%", "topleft");
		ret.setTitle(title);
		return ret.getImage(true);
	}

	/**
	 * With mean_only the result is one log2 of the ratio of positive-only means, which is infinite
	 * or NaN when a side has none. Otherwise every pair of non-zero condition 1 and condition 2
	 * replicates gives a value, so 2 and 3 replicates give up to 6.
	 */
	public Vector<Double> getFCs(boolean mean_only) {
		if (mean_only) {
			return ObjectGetter.toVector(
				NumUtils.logN(
					getMean(false)/getMean(true), 
					2 
				)
			);
		}
			
		Vector<Double> ret = new Vector<>();
		int num1 = data.getFirst().size();
		int num2 = data.getSecond().size();
		for (int i=0;i<num1;i++) {
			for (int j=0;j<num2;j++) {
				if (data.getSecond().get(j) == 0 || data.getFirst().get(i) == 0) {
					continue;
				}
				ret.add(NumUtils.logN(
					data.getSecond().get(j)/data.getFirst().get(i), 
					2)
				);
			}
		}
		return ret;
	}

	/**
	 * Returns null when all values are zero, where getMean returns 0; negative values are kept
	 * here but dropped by getMean.
	 */
	public Double getMeanWoZero(boolean first) {
		Vector<Double> nonZero = filter(data.get(first), d -> d != 0);
		if (nonZero.size() == 0) {
			return null;
		}
		return NumUtils.mean(nonZero);
	}

	public double getMean(boolean first) {
		Vector<Double> positive = filter(data.get(first), d -> d > 0);
		if (positive.size() == 0) {
			return 0;
		}
		return NumUtils.mean(positive);
	}

	/**
	 * The keys of g2pep are looked up as measurement ids; each listed peptide then maps to the
	 * measurements of every key that lists it, and keys without a measurement are skipped.
	 */
	public static HashMap<String, Vector<Measurement>> getGroupMap(
			Vector<Measurement> mes, 
			HashMap<String, Vector<String>> g2pep) {
		HashSet<String> all_peptides = new HashSet<>();
		apply(g2pep.values(), x -> all_peptides.addAll(x));

		int num1 = mes.get(0).data.getFirst().size();
		int num2 = mes.get(0).data.getSecond().size();
		
		HashMap<String,Measurement> m_map = buildReverseMap(mes, (p)-> p.id);
		HashMap<String,Vector<Measurement>> ret = new HashMap<>();
		for (Entry<String, Vector<String>> p:g2pep.entrySet()) {
			Measurement m = m_map.get(p.getKey());
			if (m == null) {
				continue;
			}
			apply(p.getValue(), pep -> {
				updateV(ret, pep, m);
			});

		}
		return ret;
	}

	public static Vector<PerformanceResult> doTtest(
			Vector<Measurement> mes) 
	{
		return doTtest("T-test", mes);
	}
	public static Vector<PerformanceResult> doTtest(String namesuffix, 
			Vector<Measurement> mes) {
		return doTtest(namesuffix, mes, 0);
	}
	
	/**
	 * calcT must run before both adjustments, which read its p-values. Both results score by the
	 * absolute statistic and call significance at adjusted p <= 0.05 with |fc| >= minfc, on the
	 * raw and log scale.
	 */
	public static Vector<PerformanceResult> doTtest(String namesuffix, Vector<Measurement> mes, double minfc) {
		apply(mes, m -> m.calcT());
		BenjaminiHochberg.adjust_pvalues(mes, m -> m.t_pval, p -> p.getFirst().t_fdr = p.getSecond());
		BenjaminiHochberg.adjust_pvalues(mes, m -> m.t_log_pval, p -> p.getFirst().t_log_fdr = p.getSecond());
		PerformanceResult t_test = new PerformanceResult(
			namesuffix, mes, m -> abs(m.stat), (m) -> m.is_true, true, m -> m.t_fdr <= 0.05 && abs(m.fc) >= minfc, null);
		PerformanceResult t_test_log = new PerformanceResult(
			namesuffix + " on log", mes, m -> abs(m.log_stat), (m) -> m.is_true, true, m -> m.t_log_fdr <= 0.05 && abs(m.fc) >= minfc, null);
		return toVector(
			t_test,
			t_test_log
		);
	}
	
	
	
	public Tuple3<String, Vector<Double>, Vector<Double>> toT() {
		return Tuple3.create(this.id,this.data.getFirst(),this.data.getSecond());
	}
	
	/**
	 * Builds a harder case by swapping the lose most overlapping values between conditions, with
	 * lose = max(1, floor(0.25 * min(n1, n2))). Example: 1,2,3,4 vs 5,6,7,8 has lose 1 and m1 <
	 * m2, giving 1,2,3,5 vs 6,7,8,4; replicate counts stay the same.
	 */
	public Measurement createPessimisticShuffled() {
		int n1 = data.getFirst().size();
		int n2 = data.getSecond().size();
		
		int lose = Math.max(1, (int)(0.25*Math.min(n1, n2)));
				
		Vector<Double> v1 = cloneVector(data.getFirst());
		Vector<Double> v2 = cloneVector(data.getSecond());
		
		Collections.sort(v1);
		Collections.sort(v2);
		
		double m1 = mean(v1);
		double m2 = mean(v2);
		
		Vector<Double> n_c1 = new Vector<Double>();
		Vector<Double> n_c2 = new Vector<Double>();
		

		if (m1 < m2) {
			n_c1.addAll(slice(v1, 0, n1-lose));
			n_c2.addAll(slice(v2, lose, n2));
			n_c1.addAll(slice(v2, 0, lose));
			n_c2.addAll(slice(v1, n1-lose, n1));
		} else {
			n_c1.addAll(slice(v1, lose, n1));
			n_c2.addAll(slice(v2, 0, n2-lose));
			n_c1.addAll(slice(v2, n2-lose, n2));
			n_c2.addAll(slice(v1, 0, lose));
		}
		Measurement ret = new Measurement(this.id, n_c1, n_c2);
		ret.is_true = this.is_true;
		return ret;
	}
}
