package empiRe;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;

/**
 * Differential test of parents (e.g. proteins) from their children (e.g. peptides) measured in
 * replicates of two conditions, under an empirical error model: the log2 ratios between replicates
 * of one condition, pooled over children of similar intensity, tell how much a fold change varies
 * by chance.
 */
public class EmpiRe {
	/** a background distribution takes children in order of intensity until it has this many errors */
	static final int MIN_ERRORS = 2000;

	public HashMap<Measurement, Vector<Measurement>> data;
	int nthreads;
	/** ordered by intensity, lowest first */
	Vector<MeasurementBackGroundDistribution> backGroundDistributions = new Vector<>();
	/** every child with values in both conditions */
	Map<Measurement, MeasurementBackGroundDistribution> measurementToBackGroundDistribution = new HashMap<>();
	/** child ids; a child id that occurs under several parents names the last one */
	HashMap<String, Measurement> idToMeasurement;

	/**
	 * data: parent to children, each child with the replicate values of condition 1 and 2 (the
	 * parents' own values are not read). nthreads: threads for the tests. normalize: first scale the
	 * children's samples in place by DESeq size factors over both conditions.
	 */
	public EmpiRe(HashMap<Measurement, Vector<Measurement>> data, int nthreads, boolean normalize) {
		this.data = data;
		this.nthreads = nthreads;
		Vector<Measurement> children = new Vector<>();
		ObjectGetter.apply(data.values(), v -> children.addAll(v));
		if (normalize) {
			Measurement.normalize(children, Measurement.NormalizationType.DESEQ);
		}
		idToMeasurement = ObjectGetter.buildReverseMap(children, m -> m.getId());

		HashMap<Measurement, Double> intensity = new HashMap<>();
		for (Measurement m : children) {
			UPair<Vector<Double>> lv = m.getUsableLogValues();
			if (lv.getFirst().size() > 0 && lv.getSecond().size() > 0) {
				intensity.put(m, NumUtils.mean(VectorUtils.join(lv.getFirst(), lv.getSecond())));
			}
		}
		Vector<Measurement> usable = ObjectGetter.toVector(intensity.keySet());
		usable.sort((a, b) -> Double.compare(intensity.get(a), intensity.get(b)));

		Vector<Vector<Double>> groups = new Vector<>();
		Vector<Vector<Measurement>> members = new Vector<>();
		for (Measurement m : usable) {
			if (groups.isEmpty() || groups.lastElement().size() >= MIN_ERRORS) {
				groups.add(new Vector<>());
				members.add(new Vector<>());
			}
			groups.lastElement().addAll(replicateErrors(m));
			members.lastElement().add(m);
		}
		// a last group short of errors joins the one before
		if (groups.size() > 1 && groups.lastElement().size() < MIN_ERRORS) {
			groups.get(groups.size() - 2).addAll(groups.remove(groups.size() - 1));
			members.get(members.size() - 2).addAll(members.remove(members.size() - 1));
		}
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).isEmpty()) {
				throw new FRuntimeException("no replicates to learn the error of %d children from", members.get(i).size());
			}
			MeasurementBackGroundDistribution bg = new MeasurementBackGroundDistribution(groups.get(i));
			backGroundDistributions.add(bg);
			ObjectGetter.apply(members.get(i), m -> measurementToBackGroundDistribution.put(m, bg));
		}
	}

	/** log2 ratios between all ordered pairs of usable replicates within each condition */
	static Vector<Double> replicateErrors(Measurement m) {
		Vector<Double> ret = new Vector<>();
		for (Vector<Double> cond : ObjectGetter.toVector(m.getUsableLogValues().getFirst(), m.getUsableLogValues().getSecond())) {
			for (int i = 0; i < cond.size(); i++) {
				for (int j = 0; j < cond.size(); j++) {
					if (i != j) {
						ret.add(cond.get(i) - cond.get(j));
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Tests every parent that has a child with values in both conditions: each such child gets a
	 * SubEntryDiffInfo, their z-scores are combined (Stouffer), and the p-values get a
	 * Benjamini-Hochberg FDR. In the order of data.
	 */
	public Vector<EntryDiffInfo> getEntryDiffInfos() {
		Vector<Map.Entry<Measurement, Vector<Measurement>>> entries = ObjectGetter.toVector(data.entrySet());
		EntryDiffInfo[] results = new EntryDiffInfo[entries.size()];
		ThreadUtils.runLambdas(IteratorUtils.rangev(entries.size()),
				i -> results[i] = getEntryDiffInfo(entries.get(i).getKey(), entries.get(i).getValue()),
				nthreads, 100, true, -1, null);
		Vector<EntryDiffInfo> ret = ObjectGetter.filter(ObjectGetter.toVector(results), e -> e != null);
		BenjaminiHochberg.adjust_pvalues(ret, e -> e.pval, p -> p.getFirst().fdr = p.getSecond());
		return ret;
	}

	EntryDiffInfo getEntryDiffInfo(Measurement parent, Vector<Measurement> children) {
		Vector<Measurement> scored = ObjectGetter.filter(children, m -> measurementToBackGroundDistribution.containsKey(m));
		if (scored.isEmpty()) {
			return null;
		}
		Vector<Double> fcs = new Vector<>();
		for (Measurement m : scored) {
			fcs.addAll(measurementToBackGroundDistribution.get(m).getLogFcsWithError(m.getUsableLogValues()));
		}
		FCWidthInfo fcinfo = new FCWidthInfo(fcs);
		EntryDiffInfo ret = new EntryDiffInfo();
		ret.mes = parent;
		ret.sub = ObjectGetter.map(scored, m -> new SubEntryDiffInfo(this, m, fcinfo));
		ret.FC = NumUtils.getMedianMean(ObjectGetter.map(ret.sub, s -> s.med_fc), true);
		ret.zscore = NumUtils.sum(ObjectGetter.map(ret.sub, s -> s.N0_zscore)) / Math.sqrt(ret.sub.size());
		ret.pval = TestNormal.pval(ret.zscore);
		return ret;
	}

	/**
	 * Whether the children of set 1 change by another fold change than those of set 2 (ids of
	 * children with values in both conditions; others are left out). Each child's fold change is its
	 * mean log2 difference, with variance from its background distribution; each set's fold change is
	 * their inverse-variance weighted mean, and the difference of the two sets is tested as normal.
	 * An empty set gives p-value 1.
	 */
	public DoubleDiffResult getDoubleDiffResult(Vector<String> set1, Vector<String> set2) {
		Vector<Double> meds1 = new Vector<>();
		Vector<Double> meds2 = new Vector<>();
		double[] fc1 = setFC(set1, meds1);
		double[] fc2 = setFC(set2, meds2);
		Vector<Double> fcfcs = new Vector<>();
		for (double a : meds1) {
			for (double b : meds2) {
				fcfcs.add(a - b);
			}
		}
		DoubleDiffResult ret = new DoubleDiffResult();
		ret.medianFCFC = fcfcs.isEmpty() ? Double.NaN : NumUtils.getMedianMean(fcfcs, true);
		ret.pval = fcfcs.isEmpty() ? 1 : TestNormal.pval((fc1[0] - fc2[0]) / Math.sqrt(fc1[1] + fc2[1]));
		return ret;
	}

	/** {weighted mean log2 fc, its variance} of the children with these ids; adds each one's median fc to meds */
	double[] setFC(Vector<String> ids, Vector<Double> meds) {
		double wsum = 0;
		double fsum = 0;
		for (String id : ids) {
			Measurement m = idToMeasurement.get(id);
			MeasurementBackGroundDistribution bg = m == null ? null : measurementToBackGroundDistribution.get(m);
			if (bg == null) {
				continue;
			}
			UPair<Vector<Double>> lv = m.getUsableLogValues();
			double w = 1 / (bg.replicateVar * (1.0 / lv.getFirst().size() + 1.0 / lv.getSecond().size()));
			fsum += w * (NumUtils.mean(lv.getSecond()) - NumUtils.mean(lv.getFirst()));
			wsum += w;
			meds.add(NumUtils.getMedianMean(bg.getLogFcsWithError(lv), true));
		}
		return new double[] {fsum / wsum, 1 / wsum};
	}
}
