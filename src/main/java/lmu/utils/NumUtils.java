/*
 * Static numeric helpers over vectors, arrays, iterators and maps: descriptive statistics, sorting
 * and ranking, min/max/sum/mean, conversion between Number classes, histograms and cumulative
 * distributions, correlation, t-tests and beta-binomial log probabilities. Most collection and
 * array overloads wrap their input in an iterator plus a NumberGetter and delegate to one
 * iterator-based core per task, such as getNumInfo, sum, mean, maxObj or minObj. Results typed as
 * the element class are rebuilt from a double accumulator through convertNumber, so integer inputs
 * give truncated integer sums and means. Static state is the shared TTest instance, the default
 * quantile arrays and the log-base cache that logN guards with synchronized.
 */
package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.math3.special.Beta;
import org.apache.commons.math3.special.Gamma;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.inference.TTest;
import org.apache.commons.math3.util.CombinatoricsUtils;

public class NumUtils {

	/**
	 * Shared by getTTestValue and getHomoscedaticTTestValue for both p-values and t statistics.
	 */
	static TTest TTester= new TTest();
	
	/**
	 * Converter from an arbitrary object to a number; nearly every method here takes one so that
	 * elements can be measured without first being copied into a numeric collection.
	 */
	public interface NumberGetter<A,B extends Number> { B get(A o); }
	/**
	 * Math.random() lies in [0,1), so the truncated index runs from 0 to size-1; an empty vector
	 * makes get(0) throw.
	 */
	public static <A> A randomSelect(Vector<A> in) { return in.get((int)(Math.random()*in.size()));}
	/**
	 * With sort_first false, v must already be ascending, otherwise the middle elements returned
	 * are not the median.
	 */
	public static double getMedianMean(Vector<Double> v,boolean sort_first) {	return (!sort_first?getMedianMean(v):getMedianMean(sort(ObjectGetter.cloneVector(v),(d->d)))); }
	/**
	 * Expects ascending input. Odd length returns the middle element; even length averages the two
	 * middle ones, e.g. length 4 gives m=2 and .5*(v[2]+v[1]). An empty array reaches v[-1] and
	 * throws.
	 */
	public static double getMedianMean(double[] v) {
		if ( v.length == 1 ) return v[0];
		int m = v.length >> 1;
		if ( v.length%2 == 1) return v[m];
		return .5*(v[m]+v[m-1]);
	}
	/**
	 * Same rule as the array version: odd size picks index size/2, even size averages indexes
	 * size/2 and size/2-1.
	 */
	public static double getMedianMean(Vector<Double> v) { 
		if ( v.size() == 1 ) return v.get(0);
		int m = v.size() >> 1;
		if ( v.size()%2 == 1) return v.get(m);
		return .5*(v.get(m)+v.get(m-1));
	}
	
	/**
	 * Each constant registers its label with EnumGetter in its constructor, which is how
	 * get(String) finds it; note the SD label is upper case while the others are lower case.
	 */
	public enum AGGREGATE {MIN("min"),MAX("max"),COUNT("count"),MEDIAN("median"),SUM("sum"),AVG("avg"),SD("SD"),FIRST("first");
		String n;
		AGGREGATE(String n) {this.n=n;EnumGetter.add(n,this);}
		
		public static AGGREGATE get(String n) {return (AGGREGATE)EnumGetter.get(n);}
	}
	/**
	 * A label that AGGREGATE.get cannot resolve (null) falls back to FIRST rather than failing.
	 */
	public static <A extends Number> Number reduce(Collection<A> data,String func){
		AGGREGATE aggregate=AGGREGATE.get(func);
		return reduce(data,(aggregate==null?AGGREGATE.FIRST:aggregate));
	}
	/**
	 * Returns null on null or empty data. FIRST takes whatever the collection's iterator yields
	 * first and COUNT returns the size as an Integer, both without touching values.
	 */
	public static <A extends Number> Number reduce(Collection<A> data,AGGREGATE func){
		if ( data == null || data.size() == 0 ) return null;
		boolean need_sorted=false;
		switch ( func ) {
		case FIRST: return data.iterator().next();
		case COUNT: return data.size();
		case MIN:
		case MAX:
		// Only these three depend on order, so getNumInfo is told the data is already sorted for
		// AVG, SD and SUM and skips the sort.
		case MEDIAN:  need_sorted=true; break;
		}
		NumUtils.BasicNumberInfo<A> info=NumUtils.getNumInfo(data, !need_sorted);
		// getNumInfo gives null when every element is null.
		if ( info == null ) return null;
		switch ( func ) {
		case MIN: return info.min;
		case MAX: return info.max;
		case MEDIAN: return info.median;
		case AVG: return info.mean;
		case SD: return info.SD;
		case SUM: return info.sum;
		}
		return null;
	}
	/**
	 * Population covariance as E[ab]-E[a]E[b]: a={1,2,3}, b={2,4,6} gives 28/3 - 2*4 ≈ 1.333. The
	 * size check is an assert, so it only runs with assertions enabled.
	 */
	public static double coVar(Vector<Double> a,Vector<Double> b) {
		assert(a.size()==b.size());
		return mean(ObjectGetter.mapIndex(a.size(),idx->a.get(idx)*b.get(idx)))-mean(a)*mean(b);
	}
	/**
	 * Default probabilities for the quantiles vectors; the map-based getNumInfo reads index 2 as
	 * the median, so 0.5 must stay at that position. quantiles_names labels the same positions.
	 */
	public static double[] quantiles={0.,0.25,0.5,0.75,1.};
	public static String[] quantiles_names={"min","25%","median","75%","max"};

	/**
	 * Result holder for getNumInfo: min, max, median, sum and quantiles keep the element type,
	 * while mean, SD and variance are doubles. SD uses the n-1 divisor and variance the n divisor,
	 * and both stay 0 for a single element.
	 */
	public static class BasicNumberInfo<A extends Number> {
		public int num_elems;
		public Vector<A> quantiles=new Vector<A>();
		public A min,max,median,sum;
		public double mean=0.;
		public double SD=0.;
		public double variance=0.;
		public double getZScore(A v) {return NumUtils.getZScore(v, this);}
		public String toString() {return String.format("%d elems min: %s max. %s sum: %s median: %s mean: %2.3f SD: %2.3f", num_elems,min,max,sum,median, mean,SD);}
		public String getInfoWithQ() {return String.format("%s quantiles: %s", this,quantiles);}
	}
	/**
	 * For val 7, mean 5, SD 2 the score is 1; an SD of 0 (one element or all equal) yields an
	 * infinite or NaN score.
	 */
	public static double getZScore(double val,double mean,double SD) {return (val-mean)/SD;}
	public static <A extends Number> double getZScore(A val,BasicNumberInfo info) { return getZScore(val.doubleValue(),info.mean,info.SD); }
	
	public static <A extends Number,B> Vector<B> sort(Vector<B> vals,NumberGetter<B,A> converter) {return sort(vals,converter,false);}
	/**
	 * Walks neighbouring pairs; equal neighbours never fail, and reverse flips which direction
	 * counts as out of order. For 1,3,2 ascending, compareTo(3,2)=1 and (1>0)!=false, so it
	 * returns false. Empty and single-element vectors are sorted.
	 */
	public static <A extends Number,B> boolean isSorted(Vector<B> vals,NumberGetter<B,A> converter,boolean reverse) {
		if ( vals.size() == 0 ) return true;
		double last_val;
		double val=converter.get(vals.get(0)).doubleValue();
		for ( int i=1;i<vals.size() ;i++) {
			last_val=val;
			val=converter.get(vals.get(i)).doubleValue();
			int comp=compareTo(last_val,val);
			if ( (comp !=0) && ( (comp > 0) != reverse ) ) return false;
		}
		return true;
	}
	
	/**
	 * Sorts vals in place and returns the same vector. The converter runs on every comparison, so
	 * it should be cheap and consistent. Descending order comes from reversing the ascending
	 * result, which also reverses the order of equal elements.
	 */
	public static <A extends Number,B> Vector<B> sort(Vector<B> vals,NumberGetter<B,A> converter,boolean reverse) {
		if ( vals == null ) return null;
		Collections.sort(vals,(a,b)->{ return Double.compare(converter.get(a).doubleValue(), converter.get(b).doubleValue());});
		if ( reverse ) Collections.reverse(vals);
		return vals;
	}
	/**
	 * Unlike sort, builds a new vector of converted numbers and consumes the iterator; the
	 * original objects are not returned.
	 */
	public static <A extends Number,B> Vector<A> getSorted(Iterator<B> vals,NumberGetter<B,A> converter,boolean reverse) {
		if ( vals == null ) return null;
		Vector<A> ret=ObjectGetter.map(vals,v->converter.get(v));
		Collections.sort(ret,(a,b)->{ return compareTo(a.doubleValue(), b.doubleValue());});
		if ( reverse ) Collections.reverse(ret);
		return ret;
	}
	
	public static BasicNumberInfo<Integer> getNumInfo(int[] in) {return getNumInfo(in,0,in.length);} 
	public static BasicNumberInfo<Integer> getNumInfo(int[] in,int from,int to) {
		return getNumInfo(IteratorUtils.getIntIterator(from,to),(idx)->in[idx]);
	}
	public static BasicNumberInfo<Double> getNumInfo(double[] in) {return getNumInfo(in,0,in.length);} 
	public static BasicNumberInfo<Double> getNumInfo(double[] in,int from,int to) {
		return getNumInfo(IteratorUtils.getIntIterator(from,to),(idx)->in[idx]);
	}
	public static BasicNumberInfo<Float> getNumInfo(float[] in) {return getNumInfo(CollectionIterator.getIterator(in));} 
	public static <A extends Number,B> BasicNumberInfo<A> getNumInfo(Iterator<B> vals,NumberGetter<B,A> converter) {return getNumInfo(vals,false,converter);}

	/**
	 * Chooses a formatter from the 75th percentile (quantiles index 3): above 5e5 values are shown
	 * in millions with a +06 suffix, above 800 in thousands with K, otherwise as is. With
	 * Q75=2500, 1234.0 prints as 1.23K. Needs at least one non-null value, since getNumInfo
	 * returns null otherwise.
	 */
	public static Function<Double,String> getAutoNumFormat(Vector<Double> vals) {
		double Q75=getNumInfo(vals).quantiles.get(3);
		return (Q75>5*1e5)?(d->String.format("%2.2f+06",d/1000000.)):(Q75>8e2)?(d->String.format("%2.2fK",d/1000.)):(d->String.format("%2.2f",d)); 
	}
	/**
	 * Sorts the caller's vector in place when is_sorted is false. The index is (int)(p*len) capped
	 * at len-1: len 10 gives index 2 for 0.25 and 9 for 1.0. An empty vector produces index -1 and
	 * throws.
	 */
	public static <A extends Number> Vector<A> getQuantiles(Vector<A> in,Vector<Double>probs,boolean is_sorted){
		if ( !is_sorted) sort(in,x->x.doubleValue(),false);
		int len=in.size();
		return ObjectGetter.map(probs,idx->in.get(Math.min(len-1,(int)(idx*len))));
	}
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Map<A,Integer> map) {return getNumInfo(map,quantiles);}
	// map holds each value with the number of times it occurs
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Map<A,Integer> map,double[] quantiles_to_find) {
		// Keys are the distinct values and each map value is a count, so every statistic is
		// weighted by that count.
		BasicNumberInfo<A> info=new BasicNumberInfo<A>();
		Vector<A> sorted=ObjectGetter.toVector(map.keySet());
		sort(sorted,(a)->a.doubleValue());
		
		// An empty map or all-zero counts returns here with null min, max and median and zero mean
		// and SD.
		info.num_elems=sum(map.values(),0);
		if ( info.num_elems == 0 ) return info;
		
		info.mean=0;
		double sum=0;
		info.min=sorted.get(0);
		info.max=sorted.get(sorted.size()-1);
		info.quantiles=ObjectGetter.mapIndex(quantiles_to_find.length,idx->null);
		// Each probability becomes a position among num_elems counted values; with 10 values the
		// defaults give thresholds 0, 2, 5, 7 and 10.
		Vector<Integer> quantiles_thresholds=ObjectGetter.mapIndex(quantiles_to_find.length,idx->(int)(quantiles_to_find[idx]*info.num_elems));
		A last=null;
		int idx=0;
		// Each key covers cumulative positions last_idx to idx, and every threshold inside that
		// closed range is assigned to it. Later keys overwrite at shared boundaries: for {1:5,
		// 2:5} threshold 5 is set by key 1 and then by key 2, so the median is 2.
		for ( A elem : sorted){
			last=elem;
			int num_elem=map.get(elem);
			int last_idx=idx;
			idx+=num_elem;
			for ( int i=0;i<quantiles_thresholds.size();i++){
			if ( last_idx <= quantiles_thresholds.get(i) && idx >= quantiles_thresholds.get(i))
				info.quantiles.set(i, elem);
			}
			sum+=elem.doubleValue()*num_elem;
		}
		// Reads index 2, so quantiles_to_find needs at least three entries.
		info.median=info.quantiles.get(2);
		// The sum takes the class of the largest key, so Integer keys give an Integer sum.
		info.sum=(A)convertNumber(sum,last.getClass());
		info.mean=sum/info.num_elems;
		// With one value the sample SD would divide by zero, so SD and variance stay 0.
		if ( info.num_elems == 1 ) return info;
		for (A elem: sorted){
			double value=elem.doubleValue()-info.mean;
			double sq_value=value*value;
			int num_elem=map.get(elem);
			info.variance+=num_elem*sq_value;
		}

		// SD must be taken before variance is divided by n, because both come from the same sum of
		// weighted squared deviations.
		info.SD=Math.sqrt(info.variance / (info.num_elems-1));
		info.variance/=info.num_elems;
		return info;
	}
	public static <A extends Number,B> BasicNumberInfo<A> getNumInfo(Iterator<B> vals,boolean is_sorted,NumberGetter<B,A> converter) {
	     // Keeps each value both as a double, for arithmetic and sorting, and as its original
	     // object, so min, max, median and quantiles come back in the element type.
	     BasicNumberInfo<A> info=new BasicNumberInfo<A>();
         Vector<Pair<Double,A>> num=new Vector<Pair<Double,A>>();
		 info.mean=0;
		 A elem=null;
		 while ( vals.hasNext() ) {
			 A cur=converter.get(vals.next());
			 // Values the converter maps to null are dropped and do not count towards num_elems.
			 if ( cur == null ) continue;
			 double value=cur.doubleValue();
			 num.add(new Pair<Double,A>(value,cur));
			 // info.mean holds the running total until it is divided by num_elems further down.
			 info.mean+=value;
			 elem=cur;
		 }
		 if ( num.size() == 0 ) return null;
		 // The sum is converted to the class of the last non-null value, e.g. Integer for int
		 // input.
		 if ( elem != null ) info.sum=(A)convertNumber(info.mean, elem.getClass());
		 // With is_sorted true nothing is reordered, so min, max, median and quantiles are simply
		 // read from positions of the input order.
		 if ( !is_sorted ) 	Collections.sort(num);
		 info.num_elems=num.size();
		 if ( num.size() == 0) return info;
		 info.min=num.get(0).getSecond();
		 info.max=num.get(num.size()-1).getSecond();
		 int max=num.size()-1;
		 // Index (int)(.5*(n-1)) gives the lower middle element without averaging: n=4 reads index
		 // 1, n=5 index 2.
		 info.median=num.get((int)(.5*max)).getSecond();
		 for ( int q=0;q<quantiles.length;q++){
			 // Positions scale by n-1, not n as in the map version and getQuantiles, so
			 // probability 1.0 lands on the last element: for n=5 the default probabilities read
			 // indexes 0, 1, 2, 3 and 4.
			 info.quantiles.add(num.get((int)(quantiles[q]*max)).getSecond());
		 }
		 info.mean/=info.num_elems;
		 // One value leaves SD and variance at 0 rather than dividing by n-1=0.
		 if ( num.size() == 1 ) return info;
		 for (Pair<Double,A> elem2 : num){
			 double value=elem2.getFirst()-info.mean;
			 info.variance+=value*value;
		 }
		 info.SD=Math.sqrt(info.variance / (info.num_elems-1));
		 info.variance/=info.num_elems;
		 return info;
	} //getNumInfo
	/**
	 * Sorts col in place, then gives each element the position of the first element of its run of
	 * equal values, so ranks start at 0 and ties share a rank with gaps after: values 3,5,5,8 get
	 * ranks 0,1,1,3.
	 */
	public static <A extends Number, B> Vector<Pair<B, Integer>> getRanks(Vector<B> col, NumberGetter<B, A> bA) {
		sort(col, bA);
		Vector<Pair<B, Integer>> ranks = new Vector<Pair<B, Integer>>();
		double last_val = Double.NEGATIVE_INFINITY;
		int rank = 1;
		for ( int i = 0;i < col.size();i++) {
			B e = col.get(i);
			double val = bA.get(e).doubleValue();
			if ( val > last_val ) rank = i;
			last_val = val;
			ranks.add(Pair.create(e, rank));
		}
		return ranks;
	}
	
	public static <A extends Number,B> Vector<Double> getQuantiles(Collection<B>vals,boolean presorted,NumberGetter<B,A> converter,Vector<Double> quantiles) {
		// First drops elements the converter maps to null, then values that are NaN, so only real
		// numbers are ranked.
		Vector<Double> values=ObjectGetter.map_and_filter(ObjectGetter.map_and_filter(vals,v->converter.get(v),v->v!=null),(v1->v1.doubleValue()),(v1->!Double.isNaN(v1.doubleValue())));
		if ( values.size() == 0) throw new FRuntimeException("cannot calculate quantiles from empty data");
		if ( !presorted) Collections.sort(values);
		Vector<Double> ret=new Vector<Double>();
		for ( Double quantile : quantiles){
			// Index is (int)(q*size) clamped to 0..size-1; for 4 values q=0.5 reads index 2, the
			// upper middle one.
			ret.add(values.get(Math.min(Math.max(0,(int)(quantile*values.size())),values.size()-1)));
		}
		return ret;
	}
	public static <A extends Number, B> BasicNumberInfo<A> getNumInfo(Collection<B> vals,boolean is_sorted, NumberGetter<B, A> converter) {return getNumInfo(vals.iterator(),is_sorted, converter);}
	public static <A extends Number, B> BasicNumberInfo<A> getNumInfo(Collection<B> vals, NumberGetter<B, A> converter) {return getNumInfo(vals.iterator(),false,converter);}

	public static <A extends Number, B> BasicNumberInfo<A> getNumInfo(B[] vals, NumberGetter<B, A> converter) {return getNumInfo(new CollectionIterator(vals),false,converter);}
	public static <A extends Number, B> BasicNumberInfo<A> getNumInfo(B[] vals,boolean is_sorted, NumberGetter<B, A> converter) {return getNumInfo(new CollectionIterator(vals),is_sorted,converter);}
	
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Collection<A> vals,boolean is_sorted) {return getNumInfo(vals.iterator(),is_sorted);}
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Collection<A> vals) {return getNumInfo(vals.iterator(),false);}

	public static <A extends Number> BasicNumberInfo<A> getNumInfo(A[] vals,boolean is_sorted) {return getNumInfo(new CollectionIterator(vals),is_sorted);}
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(A[] vals) {return getNumInfo(new CollectionIterator(vals),false);}
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Iterator<A> vals) {return getNumInfo(vals,false);}

	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Iterator<A> vals,boolean is_sorted) {return getNumInfo(vals,is_sorted,(elem)-> elem);}
	
	/**
	 * Strings are parsed via SimpleTypeConverter and other numbers truncated by intValue; a null
	 * input ends up unboxed as null and throws.
	 */
	public static int toInt(Object in) {return (Integer)convertNumber(in,Integer.class);}

	/**
	 * The literal 0 only chooses the target class through its runtime type (Integer here, Float
	 * for 0.f, Double for 0.d); its value is never used.
	 */
	public static Vector<Integer> toInts(Collection col) {return convertNumbers(col.iterator(),0);}
	public static Vector<Float> toFloats(Collection col) {return convertNumbers(col.iterator(),0.f);}
	public static double[] toDoubleArray(int[] in) {
		double[] ret=new double[in.length];
		// The left index is evaluated before the right-hand side increments i, so both sides
		// address the same position.
		for (int i=0;i<in.length;ret[i]=in[i++]);
		return ret;
	}
	public static double[] toDoubleArray(Double[] in) {
		double[] ret=new double[in.length];
		// A null entry throws when unboxed into the primitive array.
		for (int i=0;i<in.length;ret[i]=in[i++]);
		return ret;
	}
	public static double[] toDoubleArray(Vector<Double> in) {
		double[] ret=new double[in.size()];
		for (int i=0;i<in.size();ret[i]=in.get(i++));
		return ret;
	}
	public static <A> double[] toDoubleArray(Vector<A> in,NumberGetter<A,Double> converter) {
		double[] ret=new double[in.size()];
		// The converter's Double is unboxed, so it must not return null.
		for (int i=0;i<in.size();ret[i]=converter.get(in.get(i++)));
		return ret;
	}

	public static Vector<Double> toDoubles(int[] in) {
		return ObjectGetter.map(IteratorUtils.getIntIterator(0,in.length),idx->(double)in[idx]);
	}

	public static Vector<Double> toDoubles(Collection col,boolean skip_nulls) {return convertNumbers(col.iterator(),0.,skip_nulls);}	
	public static Vector<Double> toDoubles(Collection col) {return toDoubles(col,false);}	

	public static Vector<Integer> toInts(Object[] in) {return  convertNumbers(new CollectionIterator(in),0);}
	public static Vector<Float> toFloats(Object[] in) {return  convertNumbers(new CollectionIterator(in),0.f);}
	public static Vector<Double> toDoubles(Object[] in) {return  convertNumbers(new CollectionIterator(in),0.d);}
	
	public static Vector<Integer> toInts(Iterator it) {return  convertNumbers(it,0);}
	public static Vector<Float> toFloats(Iterator it) {return  convertNumbers(it,0.f);}
	public static Vector<Double> toDoubles(Iterator it) {return  convertNumbers(it,0.d);}
	
	public static <A extends Number> Vector<A> convertNumbers(Iterator in,A cls) {return convertNumbers(in,cls,false);}
	/**
	 * Nulls stay in the result as null entries unless skip_nulls is set, which keeps positions
	 * aligned with the input. Strings go through the converter for the target class and everything
	 * else through convertNumber.
	 */
	public static <A extends Number> Vector<A> convertNumbers(Iterator in,A cls,boolean skip_nulls) {
		 Vector<A> ret=new Vector<A>();
		 StringConverter<A> conv=SimpleTypeConverter.getConverter((Class<A>)cls.getClass(),false);
		 while ( in.hasNext()){
			 Object o=in.next();
			 if ( o == null ) {
				if (!skip_nulls) ret.add(null);
			    continue;
			 }
			 if ( o.getClass() == String.class ) { ret.add(conv.convert((String)o));continue; }
			 ret.add((A)convertNumber(o, cls.getClass()));
		 }
		 return ret;
	}
	
	/**
	 * Null and values already of class cls are returned as is; strings are parsed, non-numbers
	 * throw. Number targets other than Double, Float, Long and Integer fall through and return the
	 * input unchanged. Integer and Long conversions truncate, so 2.7 becomes 2.
	 */
	public static Object convertNumber(Object in,Class cls) {
		if ( in == null ) return in;
		if ( in.getClass()==cls ) return in;
		if ( in instanceof String ) return SimpleTypeConverter.getConverter(cls,false).convert((String)in);
		if ( !(in instanceof Number)) throw new RuntimeException("cannot convert "+in.getClass()+" to number!");
		Number n=(Number)in;
		if ( cls==Double.class ) return n.doubleValue();
		if ( cls==Float.class ) return n.floatValue();
		if ( cls==Long.class ) return n.longValue();
		if ( cls==Integer.class ) return n.intValue();
		return in;
	}

	/**
	 * Null member collections count as size 0 and an empty outer collection sums to 0.
	 */
	public static int sum_sizes(Collection<Collection> cols) {return sum(cols,(col)-> col==null?0:col.size(),0);}
	public static<A> int sum_sizes_v(Collection<Vector<A>> cols) {return sum(cols,(col)-> col==null?0:col.size(),0);}
	public static<A> int sum_sizes_s(Collection<Set<A>> cols) {return sum(cols,(col)-> col==null?0:col.size(),0);}
	 
	/**
	 * Returns null, not zero, when no non-null numbers are present.
	 */
	public static <B extends Number> B sum(Collection<B> col) { return sum(col,(x)->x,null);}
	public static <B extends Number> B sum(Collection<B> col, B return_on_null) { return sum(col,(x)->x,return_on_null);}
	public static <B extends Number> B sum(Iterator<B> it) { return sum(it,(x)->x);}

	public static double sum(double[] col) {
		double sum=0.;
		for (int i=0;i<col.length;i++){
			sum+=col[i];
		}
		return sum;
	}
	/**
	 * An empty collection gives 1, int products wrap on overflow, and a null entry throws when
	 * unboxed.
	 */
	public static int product(Collection<Integer> col) {
		int product=1;
		for (int entry : col) product*=entry;
		return product;
	}
	public static int sum(int[] col) {
		int sum=0;
		for (int i=0;i<col.length;i++){
			sum+=col[i];
		}
		return sum;
	}
	public static long sum(long[] col) {
		long sum=0;
		for (int i=0;i<col.length;i++){
			sum+=col[i];
		}
		return sum;
	}
	
	public static <B extends Number> B sum(B[] a) { return sum(a,(x)->x);}

	public static <A,B extends Number> B sum(Collection<A> col, NumberGetter<A,B> converter) { return sum(col.iterator(), converter);}
	public static <A,B extends Number> B sum(Collection<A> col, NumberGetter<A,B> converter, B return_on_null) {return sum(col.iterator(),converter,return_on_null);}
	public static <A,B extends Number> B sum(A[] col, NumberGetter<A,B> converter) {return sum(new CollectionIterator<A>(col),converter);}
	public static <A,B extends Number> B sum(Iterator<A> it, NumberGetter<A,B> converter,B return_on_null) {
		 Number sum=sum(it,converter);
		 return (B)(sum != null ? sum : return_on_null);
	}
	/**
	 * Accumulates in double and converts to the runtime class of the last non-null number, so 1
	 * and 2 as Integers return Integer 3; long values above 2^53 can lose precision. Null elements
	 * and null conversions are skipped, and no usable value gives null.
	 */
	public static <A,B extends Number> B sum(Iterator<A> it, NumberGetter<A,B> converter) {
		 double sum=0.;
		 int num=0;
		 B elem=null;
		 while ( it.hasNext() ) {
			 A ref=it.next();
			 if ( ref == null ) continue;
			 Number n=converter.get(ref);
			 if ( n == null ) continue;
			 elem=(B)n;
			 num++;
			 sum+=n.doubleValue();
		 }
		 if (num==0) return null;
		 return (B)convertNumber(sum, elem.getClass());
	}
	
	/**
	 * Returns a primitive double, so an empty array, which makes mean return null, throws on
	 * unboxing.
	 */
	public static double mean(double[] col) { return mean(CollectionIterator.getIterator(col),(d)->d);}
	public static <B extends Number> B mean(Collection<B> col) { return mean(col,(x)->x);}
	public static <B extends Number> B median(Collection<B> col) { return median(col,(x)->x);}
	/**
	 * Uses getNumInfo's lower-middle element, so for an even count this median differs from
	 * getMedianMean, which averages.
	 */
	public static<A, B extends Number> B median(Collection<A> col, NumberGetter<A,B> converter) { return getNumInfo(col,converter).median;}

	public static<A, B extends Number> B mean(Collection<A> col, NumberGetter<A,B> converter) {	return mean(col.iterator(), converter); }
	/**
	 * The mean is converted back to the class of the last value, so Integer inputs 1 and 2 give
	 * 1.5 truncated to 1. Nulls are skipped and an empty or all-null input returns null.
	 */
	public static<A, B extends Number> B mean(Iterator<A> it, NumberGetter<A,B> converter) {
		double sum=0.;
		int num=0;Number elem=null;
		while ( it.hasNext() ){
			A ref=it.next();
			if ( ref == null ) continue;
			Number n=converter.get(ref);
			if ( n == null ) continue; 
			elem=n;
			num++;
			sum+=elem.doubleValue();
		}
		if ( num==0) return null;
		sum/=num;
		return (B)convertNumber(sum, elem.getClass());
	}
	public static<A, B extends Number> B mean(Iterator<A> it, NumberGetter<A,B> converter,B return_on_null) {	Number mean=mean(it,converter); return (B)(mean!=null?mean:return_on_null); }
	public static<A, B extends Number> B mean(Collection<A> col, NumberGetter<A,B> converter,B return_on_null) {	Number mean=mean(col,converter); return (B)(mean!=null?mean:return_on_null); }
	
	/**
	 * The iterator yields indexes into in and the lambda looks them up; the result is unboxed, so
	 * an empty range throws.
	 */
	public static int maxInt(int from,int to,int...in) {return max(IteratorUtils.getIntIterator(from,to),a->in[a]);}
	public static int maxInt(int...in) {return max(CollectionIterator.getIterator(in),a->a);}
	public static int minInt(int...in) {return minObj(CollectionIterator.getIterator(in),a->a).getFirst().intValue();}
	public static int minInt(int from,int to,int...in) {return min(IteratorUtils.getIntIterator(from,to),a->in[a]);}
	public static double maxDouble(int from,int to,double...in) {return max(IteratorUtils.getIntIterator(from,to),a->in[a]);}
	public static double minDouble(int from,int to,double...in) {return min(IteratorUtils.getIntIterator(from,to),a->in[a]);}
	public static double maxDouble(double...in) {return max(CollectionIterator.getIterator(in),a->a);}
	public static double minDouble(double...in) {return min(CollectionIterator.getIterator(in),a->a);}
	

	public static <B extends Number> B max(B... nums) { return max(new CollectionIterator<B>(nums),(n)->n);}
	public static <B extends Number> B min(B... nums) { return min(new CollectionIterator<B>(nums),(n)->n);}

	public static long max(long[] vals) {return max(CollectionIterator.getIterator(vals)).longValue();}
	public static <B extends Number> B max(Iterator<B> vals) { return max(vals,(n)->n);}
	public static <B extends Number> B max(Collection<B> vals) { return max(vals==null?null:vals.iterator(),(n)->n);}
	
	/**
	 * Compares absolute values but returns the signed original, so -5 wins over 3; ties keep the
	 * earlier value and null conversions are skipped.
	 */
	public static <A,B extends Number> B maxAbs(Iterator<A> vals,NumberGetter<A,B> converter) { 
		Number ret=null;
		if ( vals == null ) return (B)ret;
		while ( vals.hasNext()) {
			Number val=converter.get(vals.next());
			if ( val==null ) continue;
			if ( ret == null || Math.abs(ret.doubleValue()) < Math.abs(val.doubleValue())) ret=val;
		}
		return (B)ret;
	}
	public static <B extends Number> B maxAbs(Collection<B> vals) { return maxAbs(vals==null?null:vals.iterator(),(n)->n);}
	public static <A,B extends Number> B max(Collection<A> vals, NumberGetter<A,B> converter) { return max(vals,converter,null);}
	public static <A,B extends Number> B max(Collection<A> vals, NumberGetter<A,B> converter,B return_on_null) { Number val=max(vals.iterator(),converter); return (B)(val==null?return_on_null:val); }
	/**
	 * Unlike the Collection overloads there is no default, so no usable value yields null.
	 */
	public static <A,B extends Number> B max(A[] vals, NumberGetter<A,B> converter) { return (B)maxObj(new CollectionIterator(vals),converter).getFirst(); }

	public static <A,B extends Number> Pair<B,A> maxObj(Collection<A> vals, NumberGetter<A,B> converter) { return maxObj(vals.iterator(),converter); }
	public static <A,B extends Number> Pair<B,A> minObj(Collection<A> vals, NumberGetter<A,B> converter) { return minObj(vals.iterator(),converter); }

	
	public static <A,B extends Number> B min(Iterator<A> vals, NumberGetter<A,B> converter) { return min(vals,converter,null);}
	public static <A,B extends Number> B min(Iterator<A> vals, NumberGetter<A,B> converter,B return_on_null) { Number val=minObj(vals,converter).getFirst(); return (B)(val==null?return_on_null:val);}
	
	/**
	 * Returns both the largest value and the object that produced it. Null and NaN values are
	 * skipped, ties keep the first object because of the strict comparison, and a null or
	 * exhausted iterator gives a pair of nulls.
	 */
	public static <A,B extends Number> Pair<B,A> maxObj(Iterator<A> vals, NumberGetter<A,B> converter) { 
		B cur_max=null;
		A val_ret=null;
		if ( vals == null ) return Pair.create(cur_max, val_ret);
		while ( vals.hasNext()) {
			A cur_obj=vals.next();
			B val=converter.get(cur_obj);
			if ( val==null || Double.isNaN(val.doubleValue()) ) continue;
			if ( cur_max == null || cur_max.doubleValue() < val.doubleValue() ) { 
				cur_max= val; 
				val_ret=cur_obj;
			}
		}
		return Pair.create(cur_max, val_ret);
	}
	
	public static <A,B extends Number> B max(Iterator<A> vals, NumberGetter<A,B> converter,B return_on_null) { Number val=maxObj(vals,converter).getFirst(); return (B)(val==null?return_on_null:val);}
	public static <A,B extends Number> B max(Iterator<A> vals, NumberGetter<A,B> converter) { return max(vals,converter,null);}

	public static <A extends Number> A min(Collection<A> c) { return min(c,(a)->a);} 

	public static <A,B extends Number> B min(Collection<A> vals, NumberGetter<A,B> converter,B return_on_null) { Number val=min(vals.iterator(),converter); return (B)(val==null?return_on_null:val); }
	public static <A,B extends Number> B min(Collection<A> vals, NumberGetter<A,B> converter) { return min(vals,converter,null);}
	
	public static <A,B extends Number> B min(A[] vals, NumberGetter<A,B> converter) { return (B)minObj(new CollectionIterator(vals),converter).getFirst(); }
	/**
	 * Mirror of maxObj for the smallest value, except that it expects a non-null iterator.
	 */
	public static <A,B extends Number> Pair<B,A> minObj(Iterator<A> vals, NumberGetter<A,B> converter) { 
		B cur_min=null;
		A val_ret=null;
		while ( vals.hasNext()) {
			 A o=vals.next();
			 B val=converter.get(o);
			 if ( val==null || Double.isNaN(val.doubleValue()) ) continue;
			 if ( cur_min == null || cur_min.doubleValue() > val.doubleValue() ) {
				cur_min=val;
				val_ret=o;
			}
		}
		return Pair.create(cur_min, val_ret);
	}
	
	
	/**
	 * Returns (bin start, count) points from calcBins, or running totals when absolute is set,
	 * accumulated from the last bin when reverse is set; want_percentage scales by 100/size.
	 * Values 0,1,2,10 with 2 bins give width 5 and points (0,3),(10,1), or (0,3),(10,4) with
	 * absolute. Empty input returns null.
	 */
	public static<A extends Number> Vector<Pair<Double,Double>> getHistogramInfo(Collection<A>vals,int num_bins,boolean absolute,boolean reverse,boolean want_percentage) {
		if ( vals.size() == 0 ) return null;
		Vector<Double> sorted=ObjectGetter.toSortedVector(ObjectGetter.map(vals,(v)->v.doubleValue()),true);
		double min=sorted.get(0);
		double width=(sorted.get(sorted.size()-1)-min)/num_bins;
		// All values equal would give width 0; 1 lets calcBins still group them into a single bin.
		if ( width == 0. ) width=1.;
		Pair<Vector<Double>,Vector<Integer>> bins=calcBins(sorted,width,false);
		Vector<Pair<Double,Double>> ret=new Vector<Pair<Double,Double>>();
		int from=(reverse?bins.getFirst().size()-1:0);
		int to=(reverse?-1:bins.getFirst().size());
		int inc=(reverse?-1:1);
		double sum=0;
		for ( int i=from;i!=to;i+=inc){
			 sum=absolute?sum+bins.getSecond().get(i):bins.getSecond().get(i);
			 ret.add(Pair.create((bins.getFirst().get(i)),sum));
		}
		if ( want_percentage ) {
			double mult=100./vals.size();
			ret=ObjectGetter.map(ret,(v)->Pair.create(v.getFirst(),v.getSecond()*mult));
		}
		// A single bin is padded with a (0,0) point, at the front or, when reversed, at the end,
		// so callers always receive at least two points.
		if ( ret.size() == 1 ) {
			if ( reverse ) ret.add(Pair.create(0.,0.));
			else ret.insertElementAt(Pair.create(0., 0.),0);
		}
		return ret;
	}
	
	/**
	 * Only the first min(length) coordinates count, so extra trailing entries of the longer array
	 * are ignored.
	 */
	public static <A extends Number> double getSquaredDistance(A[] v1,A[] v2){
		double sum=0;
		int len=Math.min(v1.length, v2.length);
		for (int i=0;i<len;i++){
			sum+=Math.pow(v1[i].doubleValue()-v2[i].doubleValue(),2);
		}
		return sum;
	}
	public static <A extends Number> double getDistance(A[] v1,A[] v2){
		return Math.sqrt(getSquaredDistance(v1, v2));
	}
	public static double getSquaredDistance(float[] v1,float[] v2){
		double sum=0;
		int len=Math.min(v1.length, v2.length);
		for (int i=0;i<len;i++){
			sum+=Math.pow((double)v1[i]-(double)v2[i],2);
		}
		return sum;
	}
	public static double getDistance(float[] v1,float[] v2){return Math.sqrt(getSquaredDistance(v1, v2));}
	static double[] convertToSimple(Collection<Double> vals) {
		double[] ret=new double[vals.size()];
		int i=0;
		for ( double v : vals) ret[i++]=v;
		return ret;
	}
	/**
	 * Cosine similarity: dot product over the product of norms, without subtracting means. It
	 * loops over x's size, so y must be at least as long, and an all-zero vector gives NaN.
	 */
	public static <A extends Number,B extends Number> double uncentered_corr(Vector<A> x,Vector<B> y) {
		double dot=0.,sq1=0.,sq2=0.;
		for (int i=0;i< x.size();i++){
			dot+=x.get(i).doubleValue()*y.get(i).doubleValue();
			sq1+=Math.pow(x.get(i).doubleValue(),2);
			sq2+=Math.pow(y.get(i).doubleValue(),2);
		}
		return dot/Math.sqrt(sq1*sq2);
	}
	public static<B extends Number> double corr(Vector<UPair<B>> values,Integer min_obs,boolean failOnNa) {return corr(ObjectGetter.map(values,v->v.getFirst()).iterator(),ObjectGetter.map(values,v->v.getSecond()).iterator(),min_obs,failOnNa);}

	public static <A,B extends Number> double corr(Collection<A>x,ObjectGetter.MapGetter<A,B> f,ObjectGetter.MapGetter<A,B> g) {return corr(ObjectGetter.map(x,f).iterator(),ObjectGetter.map(x,g).iterator());}
	public static <A extends Number,B extends Number> double corr(Collection<A> x,Collection<B> y) { return corr(x,y,null);}
	public static <A extends Number,B extends Number> double corr(Collection<A> x,Collection<B> y,Integer min_obs) {
		return corr(x.iterator(),y.iterator(),min_obs);
    }
	
	public static <A extends Number,B extends Number> double corr(Iterator<A> x,Iterator<B> y) { return corr(x,y,null);}
	public static <A extends Number,B extends Number> double corr(Iterator<A> x,Iterator<B> y,Integer min_obs) { return corr(x,y,min_obs,true);}	
	/**
	 * Nulls become NaN, unequal lengths throw, and pairs where either side is null, NaN or
	 * infinite are dropped together to keep them aligned. A null min_obs demands every pair be
	 * valid. Too few valid pairs return NaN when failOnNa is false and otherwise raise a runtime
	 * exception; the rest go to Apache Commons Math Pearson correlation.
	 */
	public static <A extends Number,B extends Number> double corr(Iterator<A> x,Iterator<B> y,Integer min_obs,boolean failOnNa) {
		Vector<Double> _x=ObjectGetter.map(x,(v)->v==null?Double.NaN:v.doubleValue());
		Vector<Double> _y=ObjectGetter.map(y,(v)->v==null?Double.NaN:v.doubleValue());
		if ( _x.size() != _y.size() ) throw new FRuntimeException("invalid inputs for correlation lengths (%d, %d) differ",_x.size(),_y.size());
		if (min_obs == null) min_obs=_x.size();
		Vector<Double> x_no_na=new Vector<Double>();
		Vector<Double> y_no_na=new Vector<Double>();
		ObjectGetter.apply(IteratorUtils.getIntIterator(_x.size()),idx->{
			Double xv=_x.get(idx),yv=_y.get(idx);
			if ( xv==null||xv.isInfinite()||xv.isNaN()|| yv==null||yv.isInfinite()||yv.isNaN() ) return;
			x_no_na.add(xv);y_no_na.add(yv);
		});
		if ( x_no_na.size() < min_obs.intValue()) {
			if ( !failOnNa) return Double.NaN;
			ExceptionManager.throwRuntimeException("too many NA (null, NaN, Infinity) values");
		}
		double[] xa=ObjectGetter.toDoubleArray(x_no_na);
		double[] ya=ObjectGetter.toDoubleArray(y_no_na);
	    PearsonsCorrelation corr=new PearsonsCorrelation(); 
	    return corr.correlation(xa,ya);
	}
	public static <A extends Number,B extends Number> double getTTestPvalue(A[] x,B[] y) {return getTTestPvalue(new CollectionIterator(x),new CollectionIterator(y));}
	public static <A extends Number,B extends Number> double getTTestPvalue(Collection<A> x,Collection<B> y) {return getTTestPvalue(x.iterator(),y.iterator());}
	public static <A extends Number,B extends Number> double getTTestPvalue(Iterator<A> x,Iterator<B> y) {return getTTestValue(x,y,true);}
	public static <A extends Number,B extends Number> double getTTestStat(A[] x,B[] y) {return getTTestStat(new CollectionIterator(x),new CollectionIterator(y));}
	public static <A extends Number,B extends Number> double getTTestStat(Collection<A> x,Collection<B> y) {return getTTestStat(x.iterator(),y.iterator());}

	/**
	 * tTest and t are the Commons Math two-sample tests that do not assume equal variances.
	 * Samples smaller than two return NaN before reaching the library, and null elements throw
	 * while mapping.
	 */
	static <A extends Number,B extends Number> double getTTestValue(Iterator<A> x,Iterator<B> y,boolean return_pval) {
		double[] _x=convertToSimple(ObjectGetter.map(x,(a)->a.doubleValue()));
		double[] _y=convertToSimple(ObjectGetter.map(y,(a)->a.doubleValue()));
		if (  _x.length < 2 || _y.length < 2 ) return Double.NaN;
		return return_pval?TTester.tTest(_x, _y):TTester.t(_x,_y);
	}
	public static <A extends Number,B extends Number> double getHomoscedaticTTest(Collection<A> x,Collection<B> y) {
		return getHomoscedaticTTestValue(x.iterator(),y.iterator(),true);
	}
	/**
	 * Same as getTTestValue but with the pooled-variance (equal variance) test.
	 */
	static <A extends Number,B extends Number> double getHomoscedaticTTestValue(Iterator<A> x,Iterator<B> y,boolean return_pval) {
		double[] _x=convertToSimple(ObjectGetter.map(x,(a)->a.doubleValue()));
		double[] _y=convertToSimple(ObjectGetter.map(y,(a)->a.doubleValue()));
		if (  _x.length < 2 || _y.length < 2 ) return Double.NaN;
		return return_pval?TTester.homoscedasticTTest(_x, _y):TTester.homoscedasticT(_x,_y);
	}

	public static <A extends Number,B extends Number> double getTTestStat(Iterator<A> x,Iterator<B> y) {
		return getTTestValue(x,y,false);
	}

	// searches the root level n so that num^(1/n) is close to target_root
	public static double calcRootLevel(double num,double target_root) {
	    // Searches n such that num^(1/n) is within 0.01 of target_root, assuming num > 1 and 1 <
	    // target_root <= num, since a larger n gives a smaller root. root_level is the lower bound
	    // for n and max_root the upper bound, unknown until a root falls below the target.
	    Double max_root=null;
	    double root_level=1.;
	    double last_root=10.;
	    double max_diff=.01;
		while ( true ) { 
	    	double ratio=rootN(num,last_root);
			if ( Math.abs(ratio-target_root) < max_diff ) return last_root;
			if ( ratio > target_root ) root_level=last_root;
	    	else max_root=last_root;
			// Doubles n until it overshoots, then bisects: for num=1000, target 10, n=10 gives
			// about 2.0 so max becomes 10, then 5.5 and 3.25 give roots below 10 and 2.125 gives
			// about 25.8, narrowing towards n=3.
			if ( max_root == null) last_root*=2;
			else last_root=.5*(root_level+max_root); 
    	}
	}
	public static double rootN(double val,double level){	return Math.pow(val,1.0/level); }
	/**
	 * Cache of the natural log of each base used by logN; the method is synchronized because the
	 * HashMap is shared across calls. logN(8,2) is log 8 / log 2, about 3.
	 */
	static HashMap<Double,Double> v2lv=new HashMap<Double,Double>();
	public static synchronized double logN(double val,double level) { Double lval=v2lv.get(level); if ( lval == null ) v2lv.put(level, lval=Math.log(level)); return Math.log(val)/lval; }
	/**
	 * Greedy binning over ascending values: a bin starts at its first value and takes later values
	 * below start+bin_size. For 1,2,4,5 with size 2 the bins are 1 and 4 with 2 values each, and 3
	 * would start a bin of its own. Empty input gives two empty vectors.
	 */
	public static <A extends Number> Pair<Vector<A>,Vector<Integer>> calcBins(Vector<A> vals,double bin_size,boolean sort_first) {
		if ( sort_first ) Collections.sort(vals,(a,b)->{return compareTo(a.doubleValue(), b.doubleValue());});
		Vector<A> bin_value=new Vector<A>();
		Vector<Integer> num_per_bin=new Vector<Integer>();
		A last=null;
		int cur_num=0;
		for ( A v : vals) {
			double value=v.doubleValue();
			if ( last == null ) { last=v;cur_num=1;continue; }
			if ( last.doubleValue()+bin_size > value ) { cur_num++;continue; }
			bin_value.add(last);num_per_bin.add(cur_num); cur_num=1;
			last=v;
		}
		if ( last != null && cur_num > 0 ) {
			bin_value.add(last);num_per_bin.add(cur_num); 
		}
		return Pair.create(bin_value,num_per_bin);
	}
	/**
	 * Based on subtraction, so a NaN operand gives -1 instead of the ordering Double.compare uses;
	 * sort and getSorted can therefore place NaN differently.
	 */
	public static int compareTo(double a,double b) {
		double comp=a-b;
		return (comp==0.)?0:(comp>0.)?1:-1;
	}	
	static void testt(int a,int b,int c) {
		int f= 1+max(a,b,c);
	}

	/**
	 * Fills a new array of the given size with val in each slot.
	 */
	public static int[] init_intarray(int size,int val) {
		int[] ret=new int[size];
		for (int i=0;i<size;ret[i++]=val);
		return ret;
	}
	/**
	 * Returns a new array; vals is not modified.
	 */
	public static double[] scale(int[] vals,double by) {
		double[] ret=new double[vals.length];
		for (int i=0;i<vals.length;i++) ret[i]=by*vals[i];
		return ret;
	}
	public static double[] scale(double[] vals,double by) {
		double[] ret=new double[vals.length];
		for (int i=0;i<vals.length;i++) ret[i]=by*vals[i];
		return ret;
	}
	/**
	 * Overwrites every existing slot with the same reference; the size is not changed.
	 */
	public static <A extends Number> void initVector(Vector<A> vec,A val) {
		for (int i=0;i<vec.size();vec.set(i++,val));
	}
	public static <A extends Number> A getDefault(A val,A defval) {return val==null?defval:val;}
	public static <A extends Number> double getDoubleDefault(A val,double defval) {return val==null?defval:val.doubleValue();}

	/**
	 * Divides by the sum so the entries add to 1: {1,3} becomes {0.25,0.75}. A zero sum throws
	 * instead of producing infinities.
	 */
	public static Vector<Double> toNormedVector(Vector<Double> val) {
		double div=sum(val).doubleValue();
		if (div == 0. ) throw new FRuntimeException("cannot normalize vector: %s sum is zero",val);
		return ObjectGetter.map(val,v->v/div);
	}
	/**
	 * Divides by the Euclidean norm: {3,4} becomes {0.6,0.8}. An all-zero vector yields NaN
	 * entries.
	 */
	public static Vector<Double> toUnitVector(Vector<Double> val) {
		double div=Math.sqrt(sum(ObjectGetter.map(val,d->d*d)));
		return ObjectGetter.map(val,v->v/div);
	}

	/**
	 * Plain dot product over epitopes' length; alleles must be at least as long.
	 */
	public static double getDOTScore(Vector<Double> epitopes,Vector<Double> alleles) {
		double score=0.;
		for ( int i=0;i < epitopes.size();i++ ) score+=(epitopes.get(i).doubleValue()*alleles.get(i).doubleValue());
		return score;
	}

	/**
	 * Manual check that prints results: binary search probes on five random digits, random
	 * calcRootLevel trials with their residuals, two correlation samples (the first prints about
	 * 0.243), and getNumInfo on the command-line arguments parsed as int, float and double, each
	 * parse failure reported separately. With no arguments getNumInfo returns null and null is
	 * printed.
	 */
	public static void main(String args[]) {
		Vector v=ObjectGetter.toSortedVector(ObjectGetter.mapIndex(5,idx-> (int)(10*Math.random())),true);
		for (int i=-1;i<=10;i++) System.out.printf("%d in %s -> %s\n",i,v,VectorUtils.binarySearch(v,i));
		for (int i=0;i<10;i++) {
			double v1=1+Math.random()*Math.pow(10,9);
			double target_root=1+Math.random()*(Math.min(v1,17.11)-1);
			double root_res=calcRootLevel(v1,target_root);
			System.out.printf("test diff : %2.3f n: %2.3f\n",Math.abs(rootN(v1,root_res)-target_root),root_res);
		}
		
		{
		double corr=Math.abs(corr(ObjectGetter.toVector(new Double[]{100.,100., 100., 101.,99.,101.}),ObjectGetter.toVector(new Double[]{1.,1.,1.,2.,2.,2.})));
		System.out.printf("corr: %2.3f\n", corr);
		}
		{
		double corr=Math.abs(corr(ObjectGetter.toVector(new Double[]{5.1,5.3, 4.8, 4.7,5.4,5.2}),ObjectGetter.toVector(new Integer[]{1,1,1,2,2,2})));
		System.out.printf("corr: %2.3f\n", corr);
		}
		
		
		int val=1+max(new Integer[]{13,14,14});
		
		try {
		System.out.println(NumUtils.getNumInfo(args,(s)->Integer.parseInt(s)));
		} catch ( NumberFormatException f ){ System.err.println("int test failed");}
		try {
			System.out.println(NumUtils.getNumInfo(args,(s)->Float.parseFloat(s)));
		} catch ( NumberFormatException f ){ System.err.println("float test failed");
		}
		
		try {
			System.out.println(NumUtils.getNumInfo(args,(s)->Double.parseDouble(s)));
		} catch ( NumberFormatException f ){ System.err.println("double test failed");		}
		
		System.out.println("string convert test:");
		System.out.println(NumUtils.getNumInfo(NumUtils.toDoubles(args)));
		System.out.printf("sorted: %s\n",isSorted(NumUtils.toDoubles(args),d->d,false));
		System.out.println(NumUtils.getNumInfo(NumUtils.toDoubles(new Float[]{1f,2f,123f,-123f})));
	}
	/**
	 * Natural log of the binomial coefficient, from Commons Math.
	 */
	static double lchoose(int n, int k){ return CombinatoricsUtils.binomialCoefficientLog(n,k);}

	static double lbeta(double a, double b){ return Beta.logBeta(a,b);}

/**
 * For each seek position, finds its place among the keys of the normalized cumulative distribution
 * and returns that (key, cumulative fraction) pair, with the index from VectorUtils.binarySearch
 * clamped to the valid range.
 */
public static <A extends Number,B extends Number> Vector<UPair<Double>> getCumQuantilesForValues(Map<A,B> data,boolean sorted,Vector<Double> seek_positions){
	Vector<UPair<Double>> cum_dist= getCumHistInfo(data,sorted,true);
	Vector<UPair<Double>> ret=new Vector<UPair<Double>>();
	for (Double pos : seek_positions) ret.add(cum_dist.get(Math.min(Math.max(0, VectorUtils.binarySearch(cum_dist,pos,(a,b)->Double.compare(a.getFirst(),b)).getSecond()),cum_dist.size()-1)));
	return ret;
}

/**
 * Same lookup as getCumQuantilesForValues but searches on the cumulative fraction, turning a
 * percentile into the key where it is reached.
 */
public static <A extends Number,B extends Number> Vector<UPair<Double>> getCumQuantiles(Map<A,B> data,boolean sorted,Vector<Double> percentiles) {
	Vector<UPair<Double>> cum_dist= getCumHistInfo(data,sorted,true);
	Vector<UPair<Double>> ret=new Vector<UPair<Double>>();
	for (Double percentile : percentiles) ret.add(cum_dist.get(Math.min(Math.max(0,VectorUtils.binarySearch(cum_dist,percentile,(a,b)->Double.compare(a.getSecond(),b)).getSecond()),cum_dist.size()-1)));
	return ret;
}

// pairs of (key, cumulative count up to this key)
public static <A extends Number,B extends Number> Vector<UPair<Double>> getCumHistInfo(Map<A,B> data,boolean sorted,boolean normalized) {
	// Sorts the keys ascending unless the caller says they already are.
	Vector<A> keys=ObjectGetter.toSortedVector(data.keySet(),(a,b)->Double.compare(a.doubleValue(),b.doubleValue()),!sorted);
	Vector<Double> cum_dist=ObjectGetter.map(keys,k->data.get(k).doubleValue());
	double tot=0.;
	// Vector.set returns the value it replaces, the original count, so tot advances by that count
	// while the slot gets the running total: counts 2,3,5 become 2,5,10 with tot 10.
	for (int i=0;i<cum_dist.size();i++) tot+= cum_dist.set(i,cum_dist.get(i)+tot);
	// Normalizing divides by the grand total so the last entry is 1.0; a zero total gives NaN.
	double factor=normalized?tot:1;
	return ObjectGetter.map(IteratorUtils.rangev(keys),idx->UPair.createU(keys.get(idx).doubleValue(),cum_dist.get(idx)/factor));
}
/**
 * Log of the beta-binomial probability of k successes in n trials: log C(n,k) + log B(a+k, b+n-k)
 * - log B(a,b).
 */
public static double logBetaBinomVal(int n,double a,double b,int k) {
    return lchoose(n,k) + lbeta(a+k,b+n-k) - lbeta(a,b);
}
/**
 * Real-valued form of logBetaBinomVal, with log C(n,k) built from log-gamma terms. When log Γ(n+1)
 * is exactly 0 (n of 0 or 1) only the beta term is returned.
 */
public static double logBetaBinomValD(double n,double a,double b,double k) {
	double nlog=Gamma.logGamma(n+1);
	double betka=(lbeta(a+k,b+n-k) - lbeta(a,b));
	if ( nlog == 0.) return betka;
	double flog=Gamma.logGamma(k+1)+Gamma.logGamma(n-k+1);
	if ( flog == 0. ) return nlog + betka;
    return nlog - flog + betka;
}
/**
 * Multiplies (k+1)/1 * (k+2)/2 * ... * n/(n-k) in doubles to avoid int overflow: n=5, k=2 gives
 * 3/1*4/2*5/3 = 10. When k >= n the loop does not run and the result is 1.
 */
public static double choose(int n,int k) {
	double result=1.;
	for (int i=k+1,j=1;i<=n;i++,j++) result*=(i/(j+0.));
	return result;
}

	/**
	 * The column count comes from the first row, so every row needs at least that many entries;
	 * the result holds one vector per column.
	 */
	public static Vector<Vector<Double>> transpose(Vector<Vector<Double>> in) {
		if ( in == null || in.size()==0 ) throw new FRuntimeException("cannot transform null or empty matrix");
		return ObjectGetter.mapIndex(in.get(0).size(), idx-> ObjectGetter.map(in, row->row.get(idx)));
	}
	
}
