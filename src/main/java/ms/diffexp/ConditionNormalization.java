package ms.diffexp;

import java.util.Vector;

import empiRe.Measurement;
import lmu.utils.ObjectGetter;

/**
 * Size factors of the samples (columns) of a gene x sample count matrix, median of ratios to the
 * gene's geometric mean after adding a pseudocount, so genes with zero counts take part.
 */
public class ConditionNormalization {
	Vector<Double> factors;

	public ConditionNormalization(Vector<Vector<Double>> data, double pseudo)
	{
		factors=Measurement.getDeSeqFactors(ObjectGetter.map(data, _v -> ObjectGetter.map(_v, _d -> _d+pseudo)));
	}

	/** Divides every vector's sample values by the size factors, in place. */
	public void save(Vector<Vector<Double>> target)
	{
		for (Vector<Double> v:target)
			for (int i=0;i<v.size();i++) v.set(i, v.get(i)/factors.get(i));
	}
}
