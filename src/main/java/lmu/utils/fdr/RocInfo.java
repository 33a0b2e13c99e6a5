/*
 * Computes ROC and precision-recall areas for score/label pairs, either in Java or through an R
 * session that loads ROCR and PerfMeas. Pairs are sorted by score and grouped into ScoreBlocks of
 * equal score. calc_roc_own walks those blocks to build FPR/TPR points and an area, and calcAUPR
 * walks them to build recall/precision points. When r_based is set, calc_roc writes the pairs to a
 * temporary file, runs ROCR commands and reads the curve back. The R session is created lazily by
 * init_session, shared by later calls and ended by destroy; AUPRCalc is a separate count-based
 * AUPRC, and main compares the approaches.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.SimpleTypeConverter;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;

public class RocInfo {
	/**
	 * Decides how much of each step between two consecutive curve points is added to the area.
	 * PESSIMISTIC adds only the rectangle under the earlier height, OPTIMISTIC adds the whole rise
	 * as well, and AVERAGE adds half the rise, giving a trapezoid.
	 */
	public static enum PerformanceEvaluationStrategy {
		OPTIMISTIC,
		PESSIMISTIC,
		AVERAGE
	}
	/**
	 * Selects the R path in calc_roc and stops getImage from drawing a Java plot.
	 */
	boolean r_based = false;
	Rsession session = null;
	BufferedImage img;
	/**
	 * data is the curve returned by getData and drawn by drawROC; odata is rebuilt by every
	 * calc_roc_own call and copied into data by calc_roc on the Java path.
	 */
	Vector<UPair<Double>> data = null, odata = null;
	/**
	 * Created once in init_session and reused as the exchange file with R by calc_roc and
	 * calc_auprc(Vector), which delete it after each use.
	 */
	File tmpfile = null;
	double auroc,o_auroc;
	Vector<Double> cutoffs = null;
	double auprc = 0;
	public static UPair<String> LABELS = UPair.createU("FPR", "TPR");
	public RocInfo() {
		this(false);
	}
	public RocInfo(boolean r_based) {
		this.r_based = r_based;
	}
	
	/**
	 * The title is used as a format string with params; data is null until calc_roc has run.
	 */
	public Line drawROC(PlotCreator pc, String title, Object...params) {
		title = String.format(title, params);
		return pc.line(title, data, i -> i.getFirst(), i -> i.getSecond());
	}

	public static void setLabels(PlotCreator pc, String title) {
		pc.setLabels(LABELS.getFirst(), LABELS.getSecond(), title);
	}
	/**
	 * Synchronized and returns early once a session exists, so repeated calls share one R process.
	 * The timeout is assigned to a static field of Rsession, not to this session alone, and R
	 * warnings are discarded.
	 */
	synchronized void init_session() {
		if (session != null)
			return;
		tmpfile = FileUtils.createTmpFile(null,"roc",".R");
		Rsession.default_timeout = 40000000;
		session = new Rsession();
		session.setWarnHandler(i -> {});
		session.invokeCommand("library(ROCR);");
		session.invokeCommand("library(PerfMeas)");
	}
	static FileUtils.StringSplitter SP = FileUtils.getRecordSplitter(" ");
	/**
	 * R's write() spreads a vector over several space-separated lines, so the values of all lines
	 * are appended in file order.
	 */
	static Vector<Double> readValues(File file) {
		Vector v = new Vector();
		ObjectGetter.apply(
				FileUtils.getLineIterator(file), i -> v.addAll(
						ObjectGetter.map(SP.split(i), j -> SimpleTypeConverter.toDouble(j))));
		return v;
	}
	public Double getAUROC() {
		return auroc;
	}
	public Vector<UPair<Double>> getData() {
		return data;
	}
	public Vector<Double> getCutoffs() {
		return cutoffs;
	}
	/**
	 * On the Java path the plot is drawn once and cached; on the R path img is only set when
	 * calc_roc ran with get_img true, otherwise this returns null.
	 */
	public BufferedImage getImage() {
		if (img == null && !r_based) {
			PlotCreator pc = new PlotCreator();
			pc.line("", data, i -> i.getFirst(), i -> i.getSecond());
			pc.setTitle("auroc: %2.3f", getAUROC());
			pc.setLabels("FPR", "TPR", null);
			img = pc.getImage(true);
		}
		return img;
	}
	
	/**
	 * Counts the points that share one score; num_points always equals num_tp plus num_fp.
	 */
	static class ScoreBlock {
		double score;
		int num_tp;
		int num_fp;
		int num_points;
		
		ScoreBlock(Pair<Double,Boolean> si) {
			num_points = 0;
			score = si.getFirst();
			update(si);
		}
		
		public boolean isSameScore(Pair<Double,Boolean> si) {
			// Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
			return 0 == Double.compare(score, si.getFirst());
		}
		void update(Pair<Double,Boolean> si) {
			num_points++;
			if (si.getSecond()) {
				num_tp++;
			} else {
				num_fp++;
			}
		}
		@Override
		public String toString() {
			return String.format("<block: %.2f TP: %d FP :%d NP: %d>", score,
					num_tp,num_fp,num_points);
		}
	}

	static<A> List<ScoreBlock> getScoreBlocks(Vector<A> si, boolean presorted,boolean reverse, Function<A,Double> score, 
			Function<A,Boolean> label) {
		if (si == null || si.size() == 0) {
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		return getScoreBlocks(ObjectGetter.map(si, i -> Pair.create(score.apply(i),label.apply(i))),presorted,reverse);
	}
	
	static<A> List<ScoreBlock> getScoreBlocks(Vector<Pair<Double,Boolean>> si) {
		return getScoreBlocks(si,false, true);
	}

	/**
	 * Only adjacent equal scores are merged, so correct grouping needs sorted input; with
	 * presorted true and unsorted data one score can yield several blocks. Example: 0.9/true,
	 * 0.9/false, 0.5/true gives [0.9: TP 1, FP 1] and [0.5: TP 1].
	 */
	static<A> List<ScoreBlock> getScoreBlocks(Vector<Pair<Double,Boolean>> si, boolean presorted,boolean reverse) {
		if (si == null || si.size() == 0) {
			throw new FRuntimeException("cannot calculate performance on empty data!");
		}
		if (!presorted) {
			NumUtils.sort(si, i -> i.getFirst(), reverse);
		}
		List<ScoreBlock> result = new ArrayList();
		ScoreBlock active = new ScoreBlock(si.get(0));
		result.add(active);
		for (int i = 1; i < si.size(); i++) {
			if (active.isSameScore(si.get(i))) {
				active.update(si.get(i));
			} else  {
				active = new ScoreBlock((si.get(i)));
				result.add(active);
			}
		}
		
		return result;
	}

	public double calc_roc_own(Vector<Pair<Double,Boolean>> si) {
		return calc_roc_own(si,true);
	}
	public double calc_roc_own(Vector<Pair<Double,Boolean>> si, boolean reverse) {
		return calc_roc_own(si,false,reverse, PerformanceEvaluationStrategy.PESSIMISTIC);
	}

	

	/**
	 * Each block adds one point (cumulative FP / negatives, cumulative TP / positives), so tied
	 * scores move diagonally. With no positives this returns 0 and with only positives 1, leaving
	 * odata as just (0,0) and o_auroc unchanged. Example: blocks [0.9: 1T 1F], [0.5: 1T], [0.1:
	 * 1F] give points (.5,.5), (.5,1), (1,1); PESSIMISTIC yields .5, AVERAGE .625, OPTIMISTIC .75.
	 */
	public double calc_roc_own(Vector<Pair<Double,Boolean>> si,
			boolean presorted,boolean reverse, PerformanceEvaluationStrategy strat	) {
		if (si == null || si.size() == 0) throw new FRuntimeException("cannot calculate performance on empty data!");
		List<ScoreBlock> sblock = getScoreBlocks(si,presorted,reverse);
		odata = new Vector<UPair<Double>>();
		odata.add(UPair.createU(0d, 0d));
		int tp = NumUtils.sum(sblock, i -> i.num_tp);
		
		if (tp == 0)  {
			 return 0;
		} else if (tp == si.size()) {
			return 1;
		}

		double pos = 1d / tp;
		double neg = 1d / (si.size() - tp);
		double all = 1d / si.size();
		int ctp = 0, cfp = 0;
		double px = 0, py = 0;
		int cpred = 0;
		double area = 0;
		for (ScoreBlock block : sblock) {
			cpred += block.num_points;
			ctp += block.num_tp;
			cfp += block.num_fp;
			double w = 1d / (0d + cpred);
			double fpr =  cfp * neg;
			double tpr = ctp * pos;
			odata.add(UPair.createU(fpr,tpr));
			double w2 = fpr - px;
			double h = tpr - py;
			// na is the rectangle below the previous TPR over the new FPR width; dx is the
			// triangle-bounding rectangle of the diagonal step, weighted by the strategy.
			double na = py*w2;
			double dx = w2*h;
			
			area += na;
			switch (strat) {
			case OPTIMISTIC: area += dx; break;
			case AVERAGE: area += .5 * dx; break;
			case PESSIMISTIC: break;
			}
			px = fpr;
			py = tpr;
			

		}
		odata.add(UPair.createU(1., 1.));
		o_auroc = area;
		return area;
	}

	
	/**
	 * Writes score, tab, then 1 or 0 for the label, without a header, so read.table in
	 * calc_auprc(File) names the columns V1 and V2.
	 */
	public double calc_auprc(Vector<Pair<Double,Boolean>> si) {
		init_session();
		PrintWriter pw = FileUtils.getWriter(tmpfile );
		ObjectGetter.apply(si, i -> 
		pw.printf("%f\t%d\n", i.getFirst(), i.getSecond() ? 1 : 0));
		pw.close();
		double tmp = calc_auprc(tmpfile);
		tmpfile.delete();
		return tmp;
	}
	/**
	 * Needs an open session, so init_session must have been called first. The AUPRC value is taken
	 * from the last line of R's printed output and also stored in auprc.
	 */
	public double calc_auprc(File file) {
		session.invokeCommand(String.format("t<-read.table(\"%s\")", file.getAbsolutePath()));
		session.invokeCommand("d<-t$V1");
		session.invokeCommand("l<-t$V2");
		session.invokeCommand("a<-list(precision.at.all.recall.levels(d, l))");
		String res = session.invokeCommand("AUPRC(a)");
		String [] blocks = res.split("\n");
		return auprc = Double.parseDouble(blocks [blocks.length-1]);
	}	
	public void calc_roc(Vector<Pair<Double,Boolean>> si, boolean get_img) {
		calc_roc(si,get_img,PerformanceEvaluationStrategy.AVERAGE);
	}

	/**
	 * On the Java path the areas use descending-key sorting and the given strategy, and cutoffs
	 * stays untouched. On the R path the data file gets a header row. The x values, y values and
	 * cutoffs are each written by R to tmpfile and read back in turn, so the three reads must stay
	 * in this order.
	 */
	public void calc_roc(Vector<Pair<Double,Boolean>> si, boolean get_img,
			PerformanceEvaluationStrategy strat) {
		if (!r_based) {
			o_auroc = calc_roc_own(si,false,true, strat);
			this.auroc = o_auroc;
			this.data = odata;
			return;
		}
		init_session();
		PrintWriter pw = FileUtils.getWriter(tmpfile );
		pw.printf("predictions\tlabels\n");
		ObjectGetter.apply(si, i -> 
		pw.printf("%f\t%d\n", i.getFirst(), i.getSecond() ? 1 : 0));
		pw.close();
		session.invokeCommand(String.format("p<-read.table(\"%s\", header=T)", tmpfile.getAbsolutePath()));
		session.invokeCommand("pred<-prediction(p$predictions, p$labels)");
		session.invokeCommand("roc.perf = performance(pred, measure=\"tpr\", x.measure=\"fpr\")");
		session.invokeCommand("t<-slot(roc.perf, \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		Vector<Double> x_axis = readValues(tmpfile);
		session.invokeCommand("t<-slot(roc.perf, \"y.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		Vector<Double> y_axis = readValues(tmpfile);
		// The x.values of a plain "tpr" performance object are ROCR's cutoffs, one per curve
		// point, which the size check below relies on.
		session.invokeCommand("t<-slot(performance(pred, measure=\"tpr\"), \"x.values\")[[1]]");
		session.invokeCommand(String.format("write(t, \"%s\")", tmpfile.getAbsolutePath()));
		cutoffs = readValues(tmpfile);
		tmpfile.delete();
		if (x_axis.size() != y_axis.size() || x_axis.size() != cutoffs.size())
			throw new FRuntimeException("error at R-roc x and y differs got %d vs %d", x_axis.size(),y_axis.size());
		data = ObjectGetter.mapIndex(x_axis.size(), i -> UPair.createU(x_axis.get(i), y_axis.get(i)));
		if (get_img) {System.out.println("saving image");
			File img = FileUtils.createTmpFile(null,"roc",".png");
			// Renders ROCR's own plot with a diagonal reference line through an R png device and
			// loads it back as img.
			session.invokeCommand(String.format("png(\"%s\"); plot(roc.perf); abline(a=0, b=1); dev.off();",img.getAbsolutePath()));
			this.img = ImageUtils.readImage(img);
			img.delete();
		}
		String auc = session.invokeCommand("print(sprintf(\"%f\", slot(performance(pred, measure=\"auc\"), \"y.values\")[[1]]))");
		// R prints a one-element character vector; the substring drops the five-character prefix
		// with the opening quote and the last two characters before parsing.
		auroc = Double.parseDouble((auc.substring(5, auc.length()-2)));
	}
	public void destroy() {
		if (session == null)
			return;
		session.destroy();
		session  = null;
	}

	public static double getAUPRC(Vector<Pair<Boolean,Double>> vp) {
		return getAUPRC(vp,false);
	}
	/**
	 * Runs the count-based AUPRCalc; setData stores log-transformed scores as keys.
	 */
	public static double getAUPRC(Vector<Pair<Boolean,Double>> vp, boolean verbose) {
		AUPRCalc calc = new AUPRCalc();
		calc.setData(vp, verbose);
		return calc.calc(verbose);
	}

	/**
	 * Scores are 1 - p-value, so smaller p-values rank higher. Returns (AUROC, AUPR), computed in
	 * Java with AVERAGE for the ROC and PESSIMISTIC for the precision-recall area.
	 */
	public static<A> UPair<Double> getAUValuesFromPvalues(Collection<A> in_data,
			final Function<A,Double> pval, final Function<A,Boolean> label
			,boolean use_inverse, boolean verbose) {
		RocInfo drocinfo = new RocInfo();
		Vector<Pair<Double,Boolean>> pdata = ObjectGetter.map(in_data, i -> Pair.create(
				1d-pval.apply(i), label.apply(i)));
		if (use_inverse) {
			NumUtils.sort(pdata, i -> i.getFirst(), true);
		}
		if (verbose) {
			System.out.printf("got %d trues from %d\n", 
			ObjectGetter.filteredSize(pdata,i -> i.getSecond()), pdata.size());
			System.out.printf("first 20 pvals with labels: %s\n", VectorUtils.slice(ObjectGetter.map(in_data,
					i->Pair.create(pval.apply(i), label.apply(i))),0,10));
			System.out.printf("first 20: %s\n", VectorUtils.slice(pdata,0, 20));
			System.out.printf("first 20 trues: %s\n", VectorUtils.slice(ObjectGetter.filter(pdata, i -> i.getSecond()),0,20));
		}
		drocinfo.calc_roc(pdata, false);
		double auc = drocinfo.getAUROC();
		double aupr = calcAUPR(ObjectGetter.map(in_data, i -> Pair.create(label.apply(i), 1d-pval.apply(i))),
				verbose);
		return UPair.createU(auc,aupr);
	}
	public static double calcAUPR(Vector<Pair<Boolean,Double>> vp, boolean verbose) {
		return calcAUPR(vp,verbose,null,false,true);
	}
	public static double calcAUPR(Vector<Pair<Boolean,Double>> vp, boolean verbose,
			PerformanceEvaluationStrategy strat) {
		return calcAUPR(vp,verbose,null,false,true,
				strat == null ? PerformanceEvaluationStrategy.PESSIMISTIC : strat);
	}


	public static double calcAUPR(Vector<Pair<Boolean,Double>> vp, boolean verbose,
			Vector<UPair<Double>> perf_data, boolean presorted, boolean reverse) {
		return calcAUPR(vp,verbose,perf_data,presorted,reverse, PerformanceEvaluationStrategy.PESSIMISTIC);
	}	
	
	/**
	 * Pairs are swapped to (score, label) for blocking. Recall and precision per block are scaled
	 * by 10000 and truncated to integer keys, so blocks with nearly equal recall share a key and
	 * the highest precision is kept. The area is then summed in ascending recall order starting
	 * from (0, 0), and perf_data, when given, receives each point.
	 */
	public static double calcAUPR(Vector<Pair<Boolean,Double>> vp, boolean verbose,
			Vector<UPair<Double>> perf_data, boolean presorted, boolean reverse, PerformanceEvaluationStrategy strat) {
		if (vp == null || vp.size() == 0) throw new FRuntimeException("cannot calculate performance on empty data!");
		List<ScoreBlock> sblock = getScoreBlocks(
				ObjectGetter.map(vp, i -> Pair.swap(i)),
				presorted,reverse);
		
		Logger l = LogConfig.getLogger();
		// The total number of positives is the denominator of every recall value.
		double rec_div = 1. / (Integer) NumUtils.sum(sblock, i -> i.num_tp);
		double rec_scale = 10000;
		int ctp = 0;
		int cpred = 0;
		TreeMap<Integer,HashSet<Integer>> temp_data = new TreeMap();
		if (verbose) 
			l.info("got %d blocks total trues/all: %d/%d\n", sblock.size(),
					NumUtils.sum(sblock, i -> i.num_tp), 
					NumUtils.sum(sblock, i -> i.num_points));
		
		for (ScoreBlock block : sblock) {
			ctp += block.num_tp; 
			cpred += block.num_points;
			double rec = ctp * rec_div;
			double prec = ctp / (0d + cpred);
			if (verbose) l.info("%s total TP: %d total pred: %d prec: %.4f rec: %.4f",block,
					ctp,cpred,prec,rec);
			int rec_i = (int)(rec_scale * rec);
			int prec_i = (int)(rec_scale * prec);
			// Example: blocks [0.9: 1T 1F], [0.5: 1T], [0.1: 1F] give recall keys 5000 → {5000}
			// and 10000 → {6666, 5000}.
			MapBuilder.update(temp_data, rec_i, prec_i);
		}
		double area = 0;
		double last_prec = 0;
		double last_rec = 0;
		double max_rec = 0;
		
		for (Integer rec : temp_data.keySet()) {
			double next_rec = rec / rec_scale;
			
			double next_prec = NumUtils.max(temp_data.get(rec)) / rec_scale;
			if (perf_data != null) {
			perf_data.add(UPair.createU(next_rec,next_prec));
			}
			double x = next_prec-last_prec;
			double h = next_rec - last_rec;
			// Because the first segment starts at precision 0, PESSIMISTIC never counts it. In the
			// example: PESSIMISTIC 0 + .5*.5 = .25, AVERAGE .125 + .25 + .0417 ≈ .417.
			double na = last_prec*h;
			double dx = x*h;
			
			area += na;
			switch (strat) {
			case OPTIMISTIC: area += dx; break;
			case AVERAGE: area += .5 * dx; break;
			case PESSIMISTIC: break;
			}
			
			if (verbose) System.out.printf("next rec key: %d rec: %.2f prec: %.2f last rec: %.2f width: x: %.4f y: %.4f maxrec: %.4f new area: %.4f\n",
					rec,next_rec,next_prec,last_rec,x,h,max_rec,area);
			last_rec = next_rec;
			last_prec = next_prec;
		}
	
		return area;
	}
	
	/**
	 * Accumulates per-score counts of positives and negatives through setData, addData or parse,
	 * then calc integrates precision over recall from them. total[0] is the number of positives
	 * used as the recall denominator. setData and parse add to it; addData does not, so setTP has
	 * to supply it in that case.
	 */
	public static class AUPRCalc {
		long factor = 100_000_000;

		FileUtils.Converter conv = new FileUtils.Converter();
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		HashMap<Double,Integer> tp_counts = new HashMap(), fp_counts = new HashMap();
		/**
		 * Filled by calc: FDR in hundredths of a percent mapped to the recall values seen at that
		 * FDR.
		 */
		HashMap<Integer,HashSet<Double>> fdr2rec = new HashMap();
		Vector<UPair<Double>> rec2prec = new Vector();
		int [] total = new int[1];
		
		public AUPRCalc() {
			
		}
		
		public void setTP(int tp) {
			total [0] = tp;
		}
		public int setData(Vector<Pair<Boolean,Double>> vp) {
			return setData(vp,false);
		}
		/**
		 * Keys are NumUtils.logN(score, 2) rather than raw scores; calc only raises them back to
		 * powers of two for its verbose output.
		 */
		public int setData(Vector<Pair<Boolean,Double>> vp, boolean verbose) {
			int [] tp = new int[1];
			for (Pair<Boolean,Double> p :  vp) {
				boolean istp = p.getFirst();
				HashMap<Double,Integer> dest = istp ? tp_counts : fp_counts;
				if (istp) {
					tp[0]++;
					total[0]++;
				}
				if (verbose) {
					System.out.printf("%s total. %d total tp: %d\n", 
							p,total[0],tp[0]);
				}
				MapBuilder.update(dest, NumUtils.logN(p.getSecond(),2));
			}
			return tp[0];
		}
		public void addData(boolean tp, double val) {
			MapBuilder.update(tp ? tp_counts : fp_counts, val);

		}
		
		
		
		/**
		 * Expects tab-separated lines with the score in column 0 and the label in column 1, where
		 * 1 marks a positive; scores are stored raw, not log-transformed.
		 */
		public int parse(File f) {
			int [] tp = new int[1];
			ObjectGetter.apply(FileUtils.getLineIterator(f), line -> {
				conv.set(SP.split(line));
				boolean istp = conv.toInt(1) -1 == 0;
				HashMap<Double,Integer> dest = istp ? tp_counts : fp_counts;
				if (istp) {
					tp[0]++;
					total[0]++;
				}
				MapBuilder.update(dest, conv.toDbl(0));
			});
			return tp[0];
		}
		
		public double calc() {
			return calc(false);
		}
		
		@SuppressWarnings("unlikely-arg-type")
		public double calc(boolean verbose) {
			Vector<Double> logsc = ObjectGetter.toSortedVector(
					SetInfo.union(tp_counts.keySet(), fp_counts.keySet()),
					false);
			int ctp = 0;
			double last_recall = 0;
			int cpred = 0;
			int cfp = 0;
			HashMap<UPair<Integer>,Integer> point_counts = new HashMap();
			
			Vector<UPair<Double>> rec_to_prec = new Vector();
			TreeMap<Integer,HashSet<Integer>> temp_data = new TreeMap();
			HashMap<Integer,Integer> rec_counts = new HashMap();
			
			int total_count = 0;
			for (double i : logsc) {
				double key = i;
				i = Math.pow(2, i);
				int tp = tp_counts.getOrDefault(key, 0);
				int fp = fp_counts.getOrDefault(key,  0);
				
				ctp += tp;
				cfp += fp;
				cpred += tp+fp;
				
				total_count += tp+fp;
				// FDR as a percentage of all predictions counted so far.
				double fdr = 100d * cfp / total_count;
				double r = 100d * ctp / total[0];
				
				MapBuilder.update(fdr2rec, (int)(fdr*100), r);
				if (verbose)
					System.out.printf("key: %g ntp: %d nfpt: %d pred so far: %d FDR: %2.2f recall: %2.3f\n", 
							i, ctp,cfp,cpred,fdr,r);

				double prec = 100d*ctp / (cpred);

				MapBuilder.update(temp_data, (int)(r*100),(int)( prec*100));
				MapBuilder.update(rec_counts, (int)(r*100),(tp+fp));

				MapBuilder.update(point_counts, UPair.createU((int) (r*100),(int) (prec*100)), (tp+fp));
				rec_to_prec.add(UPair.createU(r, prec));
				if (verbose)
					System.out.printf("%g rec: %2.2f prec: %2.2f\n", i,r,prec);
			}
			
			rec2prec = new Vector();
			
			Vector<Integer> srt = ObjectGetter.toSortedVector(temp_data.keySet(), true);
			double rec_div = 100d / total_count;
			
			double total_sum = 0;
			int total_cc = 0;
			last_recall = 0;
			for (int rec_i : srt) {
				double prec = NumUtils.min(temp_data.get(rec_i)) / 10000d;
				double r = rec_i / 10000d;
				double width = r - last_recall;
				total_sum += prec * width;
				total_cc = (int) (total_cc + width);
				// rec2prec is replaced on each call and holds the (recall, lowest precision)
				// points used in the sum.
				rec2prec.add(UPair.createU(r, prec));
				last_recall = r;
			}
			
			return total_sum;

		}

		
	}
	
	
	public static void main(String [] args) {
		// The UK locale makes printf use '.' as the decimal separator, which read.table in R needs
		// when reading the files written by calc_auprc and calc_roc.
		Locale.setDefault(Locale.UK);
		SimpleOptionParser parser = 
				new SimpleOptionParser("test","auprc","dream","debugauprc");
		parser.setFile("auprc");
		parser.setSwitches("test","debugauprc");
		parser.setOptional("dream","auprc");
		parser.setFile("dream");
		if (!OptionParser.parseParams(args, true, false, true,parser)) {
			return;
		}
		
		
		// Debug mode: reads label (true only for "true", ignoring case) and score per line, prints
		// the traced calcAUPR steps and shows the precision-recall curve.
		if (parser.isSet("debugauprc")) {
			File f = parser.getOptionalFile("auprc");
			if (f == null) {
				System.err.printf("missing input file (-auprc)\n");
				return;
			}
			//boolean label, double score
			Vector<Pair<Boolean,Double>> vp = ObjectGetter.map(FileUtils.getFieldSetIterator(f, "\t"),
					i -> Pair.create(Boolean.parseBoolean(i[0]), Double.parseDouble(i[1])));
			Vector<UPair<Double>> perf_data = new Vector();
			double aupr = calcAUPR(vp, true,perf_data,false,true);
			System.out.printf("AUPROC: %.4f\n", aupr);
			
			PlotCreator pc = new PlotCreator();
			pc.line(String.format("aupr = %.4f", aupr),
					perf_data, p -> p.getFirst(), p -> p.getSecond());
			pc.setLabels("rec", "prec", "top");
			
			ImageUtils.showImage("test", pc.getImage(true));
			return;
		}
		
		RocInfo rinfo = new RocInfo(true);
		boolean dream = parser.isOptionSet("dream");
		
		// The dream file lists data files; each gets an AUPRC from AUPRCalc and a pessimistic Java
		// AUROC. Files without positives are skipped, and AUPRC values are grouped by the name
		// before the first dot and then by the parent directory name.
		if (dream) {
			HashMap<String,HashMap<String,Vector<Double>>> _data = new HashMap();
			HashSet<Double> val = new HashSet();
			RocInfo info = new RocInfo();
			HashMap<String,HashMap<String,Vector<Double>>> adata = new HashMap();

			for (File f : FileUtils.readPaths(parser.getFile("dream"))) {
				AUPRCalc calc = new AUPRCalc();
				if (0 == calc.parse(f)) {
					System.out.printf("no tp on : %s\n",f.getName());
					continue;
				}
				double oauc = info.calc_roc_own(ObjectGetter.map(FileUtils.getFieldSetIterator(f, "\t"), t -> 
				Pair.create(Double.parseDouble(t[0]),t[1].equals("1"))));
				String type = f.getParentFile().getName();
				double auprc = calc.calc();
				// Example: "net1.tsv.gz" gives "net1".
				String syn_name = f.getName().split("\\.") [0];
				HashMap<String,Vector<Double>> fdata = adata.get(syn_name);
				if (fdata == null) {
					adata.put(syn_name, fdata = new HashMap());
				}
				
				System.out.printf("%s (%s) : %2.3f roc: %2.3f\n", f.getName(),type,
						auprc, oauc);
				MapBuilder.updateV(fdata, type, auprc);
			}
			
			PlotCreator pc = new PlotCreator();
			Vector<BufferedImage> bw = new Vector();
			
			// One cumulative histogram panel per name group, with one line per directory; the
			// panels are stacked vertically.
			for (String syn_name : adata.keySet()) {
				HashMap<String,Vector<Double>> fdata = adata.get(syn_name);
				for (String k : fdata.keySet()) {
					Vector<Double> v = fdata.get(k);
					pc.cumhist(String.format("%s (%d)",k,v.size()), v, v.size(), true,true);
				}
				pc.setLabels("auprc", "freq", "bottomright");
				pc.setTitle(syn_name);
				bw.add(pc.getImage());
			}
			ImageUtils.showImage("test", ImageUtils.vconcat(bw));
			return;
		}
		
		// Compares AUPRCalc on the file with the PerfMeas AUPRC in R on the same file.
		if (parser.isOptionSet("auprc")) {
			AUPRCalc calc = new AUPRCalc();
			calc.parse(parser.getFile("auprc"));
			System.out.printf("auprc: %2.3f\n", calc.calc());
			
			RocInfo rocinfo = new RocInfo(true);
			rocinfo.init_session();
			System.out.printf("check: %2.5f\n", rocinfo.calc_auprc(parser.getFile("auprc")));
			
			
			rocinfo.destroy();
			return;
		}
		
		
		
		PlotCreator pc = new PlotCreator();
		Vector<BufferedImage> images = new Vector();
		
		long ts_own = 0;
		long ts_r = 0;
		// Default mode: 100 sorted shifts. Each run scores 100 positives as shift + U(0,1) against
		// 50,000 negatives scored U(0,1), so larger shifts separate the classes more. R and Java
		// AUPRC are then compared.
		Vector<Double> int_list = ObjectGetter.mapIndex(100, i -> Math.random());
		Collections.sort(int_list);
		
		for (int ii= 0; ii < int_list.size(); ii++) {
			double intensity = int_list.get(ii);
			Vector<Pair<Double,Boolean>> dd = new Vector();
			dd.addAll(ObjectGetter.mapIndex(100, j -> Pair.create(intensity + Math.random(),true)));
			dd.addAll(ObjectGetter.mapIndex(50_000, j -> Pair.create(Math.random(),false)));
			NumUtils.sort(dd, i -> i.getFirst(),true);
			long t1 = System.currentTimeMillis();
			
			// The result is discarded; this call only adds to the Java timing in ts_own.
			getAUPRC(ObjectGetter.map(dd, i -> Pair.swap(i)), false);
			double auprc = calcAUPR(ObjectGetter.map(dd, i -> Pair.swap(i)), true);			
			long t2 = System.currentTimeMillis();
			ts_own += (t2-t1);
			
			t1 = System.currentTimeMillis();
			double auprc2 =
					rinfo.calc_auprc(dd);
			t2 = System.currentTimeMillis();
			ts_r += (t2-t1);
			
			System.out.printf("check: R: %2.5f own: %2.5f diff: %2.5f\n", auprc2, auprc, auprc2-auprc);

			System.out.printf("%d shift: %2.3f auprc: %2.3f\n", ii, intensity,auprc2);
		}
		rinfo.destroy();
		pc.destroy();
	}
}
