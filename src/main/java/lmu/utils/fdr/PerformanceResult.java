/*
 * Holds evaluation metrics for a scored binary classification: AUROC, AUPRC, precision, recall and
 * F1 of a predicted subset, and precision at 80% and 95% recall, plus the two curves behind the
 * areas. The full constructor ranks the data by score and hands the ranked (label, score) pairs to
 * RocInfo. That call fills rec2prec and the AUPR, and the ROC call fills roc and the AUROC;
 * precision at the recall checkpoints is then read off rec2prec. Results go out as tab-separated
 * rows (writeHeader, then writeRecord per result) and come back through readTable, or leave
 * through toString and return through parse. The static point and cutoff helpers work directly on
 * raw data, apart from any instance.
 */
package lmu.utils.fdr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegexUtils;
import lmu.utils.UPair;
import lmu.utils.fdr.RocInfo.PerformanceEvaluationStrategy;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class PerformanceResult{
	/**
	 * Stored as fractions in [0,1]; parse and readTable divide the printed percentages by 100 to
	 * restore this scale.
	 */
	public double AUROC, AUPRC, F1score;
	
	
	/**
	 * Pairs of (recall, precision) filled by RocInfo.calcAUPR; the first element is what the
	 * recall checkpoints are compared against, and drawAUPR plots it as x.
	 */
	public Vector<UPair<Double>> rec2prec=new Vector<>();
	
	
	public int npred=0, pred_true=0;
	/**
	 * PREC and RECALL are -1 when their denominator is zero; writeRecord prints a -1 PREC as 100.
	 */
	public double PREC, RECALL;
	
	
	public static final double RECALCHECKPOINT=0.8;
	/**
	 * Stays 0 when no curve point reaches the checkpoint recall; the same holds for
	 * PRECAT95RECALL.
	 */
	public double PRECAT80RECALL=0;

	public static final double RECALCHECKPOINT2=0.95;
	public double PRECAT95RECALL=0;

	
	public String title;
	public int ndata=0, ntrues=0;
	/**
	 * Matches the leading part of toString output; without a trailing anchor, the "PREC at ...
	 * recall" tail is ignored, so parsed results keep PRECAT80RECALL at 0.
	 */
	static Pattern pat=Pattern.compile(
			"^(?<title>.+) (?<numdata>\\d+) pred trues: (?<predtrues>\\d+)/(?<numpred>\\d+) \\(ntrues: (?<numtrues>\\d+)\\) pred. E PREC: (?<prec>\\d+\\.\\d+) RECALL: (?<rec>\\d+\\.\\d+) F1: (?<f1>\\d+\\.\\d+) AUROC: (?<auroc>\\d+\\.\\d+) AUPR: (?<aupr>\\d+\\.\\d+)" ) ;
	
	/**
	 * Used only by parse and readTable, which fill the fields themselves and leave the curves, ROC
	 * data and counts they don't read unset.
	 */
	private PerformanceResult(){}

	/**
	 * Columns are found by header name, so the prec-before-rec order written by writeRecord does
	 * not matter; a repeated label overwrites the earlier row in the map.
	 */
	public static HashMap<String, PerformanceResult> readTable(File f){
		HashMap<String, PerformanceResult> out=new HashMap<>();

		Vector<String> lines=FileUtils.getLines(f, true);
		FileUtils.HeaderedReader r=FileUtils.getHeaderedReader("\t").add("label", "rec", "prec", "F1", "auroc", "auprc");
		ObjectGetter.apply(FileUtils.convertHeadered(lines.iterator(), r, row->{
			PerformanceResult x=new PerformanceResult();
			x.title=row.getString("label");
			x.RECALL=row.getDbl("rec")/100;
			x.PREC=row.getDbl("prec")/100;
			x.F1score=row.getDbl("F1")/100;
			x.AUROC=row.getDbl("auroc")/100;
			x.AUPRC=row.getDbl("auprc")/100;
			return x;
		}), x->{
			out.put(x.title, x);
		});
		
		return out;
	}

	public static PerformanceResult parse(String s){
		Matcher m=pat.matcher(s);
		// Returns null for a line that doesn't match; for example, "PREC: 93.864" becomes PREC
		// 0.93864.
		if(!m.find()) return null;

		PerformanceResult out=new PerformanceResult();
		
		out.title=m.group("title");
		out.ndata=RegexUtils.getInt(m, "numdata");
		out.pred_true=RegexUtils.getInt(m, "predtrues");
		out.npred=RegexUtils.getInt(m, "numpred");
		out.ntrues=RegexUtils.getInt(m, "numtrues");
		out.PREC=RegexUtils.getDouble(m, "prec")/100;
		out.RECALL=RegexUtils.getDouble(m, "rec")/100;
		out.F1score=RegexUtils.getDouble(m, "f1")/100;
		out.AUPRC=RegexUtils.getDouble(m, "aupr")/100;
		out.AUROC=RegexUtils.getDouble(m, "auroc")/100;
		return out;
	}

	public static void writeHeader(PrintWriter pw, String additionalfields){
		// additionalfields is appended verbatim, so callers include their own leading tab for
		// extra columns; writeRecord must be given matching values.
		pw.printf("label\tprec\trec\tF1\tauroc\tauprc%s\n", additionalfields);
	}

	public void writeRecord(PrintWriter pw, String additionalfields){
		pw.printf("%s\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f%s\n", title, PREC<0? 100:(100*PREC), 100*RECALL, 100*F1score, 100*AUROC, 100*AUPRC, additionalfields);
	}

	
	
	/**
	 * Unlike the enclosing class, recall and precision here are percentages (0 to 100); rank is
	 * the 1-based position in the sorted data, counting items skipped by the predicted filter.
	 */
	public static class PerformancePointInfo{
		public double score;
		public double recall;
		public double precision;
		int ntrues;
		int rank=0;
		@Override
		public String toString(){
			return String.format("at rank: %d score: %g prec: %2.2f recall: %2.2f = %d trues", rank, score, precision, recall, ntrues);
		}
	}

	/**
	 * minprec is in percent. precp is the first point found when scanning the points from the end
	 * that has precision of at least minprec. maxf1 is taken from points with higher recall than
	 * precp (or all points if precp is null): it keeps advancing while precision does not drop and
	 * stops at the first drop. Either half of the returned pair may be null.
	 */
	public static <A, B extends Number> UPair<PerformancePointInfo> getBestPerformancePoints(Vector<A> data, Function<A, B> score, Function<A,Boolean> istrue, double scorethold, double minprec, Function<A,Boolean> predicted){
		Vector<PerformancePointInfo> recprecpoints=ObjectGetter.filter(getPerformancePoints(data, score, istrue, predicted), p->p.score<=scorethold);
		PerformancePointInfo precp=ObjectGetter.filterOne(ObjectGetter.reverse(recprecpoints, true), p->p.precision>=minprec);

		PerformancePointInfo maxf1=null;
		for(PerformancePointInfo p:ObjectGetter.filter(recprecpoints, p->precp==null || p.recall>precp.recall)){
			if(maxf1!=null && maxf1.precision>p.precision) break;
			maxf1=p;
		}

		return UPair.createU(precp, maxf1);
	}

	/**
	 * data is reordered by NumUtils.sort with flag false, the same ordering the constructor uses
	 * when lower scores rank better. Recall is divided by all trues, including unpredicted ones.
	 * Example: ranked labels T,F,T with 2 trues give (prec 100, rec 50), (50, 50), (66.7, 100).
	 */
	public static <A, B extends Number> Vector<PerformancePointInfo> getPerformancePoints(Vector<A> data, Function<A, B> score, Function<A,Boolean> istrue, Function<A,Boolean> predicted){
		Vector<PerformancePointInfo> recprecpoints=new Vector<>();

		int tp=0;
		double total=0;

		NumUtils.sort(data, x->score.apply(x), false);
		int nintrues=ObjectGetter.filteredSize(data, x->istrue.apply(x));
		for(int i=0;i<data.size();i++){
			// A null predicted counts every item.
			if(predicted!=null && !predicted.apply(data.get(i))) continue;
			total++;
			tp+=istrue.apply(data.get(i))?1:0;
			double mysc=score.apply(data.get(i)).doubleValue();
			double prec=tp/total;
					

			PerformancePointInfo ppi=new PerformancePointInfo();

			ppi.rank=i+1;
			ppi.score=mysc;
			ppi.recall=100.0*(tp)/(nintrues);
			ppi.precision=100.0*(prec);
			ppi.ntrues=tp;


			recprecpoints.add(ppi);
		}

		return recprecpoints;		
	}

	/**
	 * prec is a fraction, but the returned pair holds precision and recall in percent for the
	 * items ranked before the stopping item. Example: labels T,T,F with prec 0.9 stop at the third
	 * item (2/3 < 0.9) and give precision 100. Returns null if no item triggers the stop.
	 */
	public static <A, B extends Number> UPair<Double> getScoreCutoffForPrec(Vector<A> data, Function<A, B> score, Function<A,Boolean> istrue, double scorethold, double prec){

		int tp=0;

		NumUtils.sort(data, x->score.apply(x), false);
		int nintrues=ObjectGetter.filteredSize(data, x->istrue.apply(x));
		for(int i=0;i<data.size();i++){
			boolean istpEl=istrue.apply(data.get(i));
			tp+=istpEl?1:0;

			double mysc=score.apply(data.get(i)).doubleValue();
			double myprec=(tp+0.0)/(1.0+i);
			// stop once the precision drops below the target while still above the score threshold
			if(!(mysc<scorethold) && !(myprec>=prec)){

				int ntrues_before=tp-(istpEl?1:0);

				double precRESULT=100.0*(ntrues_before)/(i);
				double recall=100.0*(ntrues_before+0.0)/(nintrues);

				return UPair.createU(precRESULT, recall);
			}
		}

		return null;

	}



	public String getTitle() {
		return title;
	}
	
	public PerformanceResult setTitle(String title) {
		this.title = title;
		return this;
	}

	public<A,B extends Number> PerformanceResult(String title, Vector<A> data, Function<A, B> score, Function<A, Boolean> istrue
			, boolean higherscorebetter, Function<A,Boolean> predictedpp, BiConsumer<A, Integer> rankreportfun){
		this(title, data, score, istrue, higherscorebetter, predictedpp, rankreportfun, false, PerformanceEvaluationStrategy.AVERAGE);
	}	
	public<A,B extends Number> PerformanceResult(String title, Vector<A> data, Function<A, B> score, Function<A, Boolean> istrue
			, boolean higherscorebetter, Function<A,Boolean> predictedpp, BiConsumer<A, Integer> rankreportfun, boolean instantCalc){
		this(title, data, score, istrue, higherscorebetter, predictedpp, rankreportfun, instantCalc, PerformanceEvaluationStrategy.AVERAGE);
	}
	/**
	 * ties selects how RocInfo treats equal scores, and rankreportfun, if given, receives each
	 * item with its 1-based rank in the sorted order.
	 */
	public<A,B extends Number> PerformanceResult(String title, Vector<A> data, Function<A, B> score, Function<A, Boolean> istrue
			, boolean higherscorebetter, Function<A,Boolean> predictedpp, BiConsumer<A, Integer> rankreportfun, boolean instantCalc, PerformanceEvaluationStrategy ties){
		ndata=data.size();

		this.title=title;
		this.ntrues=ObjectGetter.filteredSize(data, x->istrue.apply(x));

		Vector<Tuple3<Boolean, Double, A>> datTuple=NumUtils.sort(ObjectGetter.map(data, x->Tuple3.create(istrue.apply(x), score.apply(x).doubleValue(), x)), x->x.get1(), higherscorebetter);
		if(rankreportfun!=null) {
			ObjectGetter.applyIndex(data.size(), i->rankreportfun.accept(datTuple.get(i).get2(), i+1));
		}		
		
		double max_score=higherscorebetter?1:-1;
		
		Vector<Pair<Boolean, Double>> ranked2Res=new Vector<>();
		
		for(Tuple3<Boolean, Double, A> d:datTuple){
			ranked2Res.add(Pair.create(d.get0(), d.get1()));
		}
		
		// Fills rec2prec as a side effect, and the checkpoint lookups below depend on it.
		AUPRC=RocInfo.calcAUPR(ranked2Res, instantCalc, rec2prec, true, higherscorebetter, ties);
				
		// Among curve points with recall of at least 0.8, takes the precision of the one closest
		// to 0.8. For example, recalls 0.78, 0.82 and 0.9 yield the precision at 0.82.
		Vector<UPair<Double>> rec80Info=NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, p->p.getFirst()>=RECALCHECKPOINT)), 
				p->Math.abs(p.getFirst()-RECALCHECKPOINT), false);

		if(rec80Info.size()>0) {
			PRECAT80RECALL=rec80Info.get(0).getSecond();
		}
		
		Vector<UPair<Double>> rec95Info=NumUtils.sort(ObjectGetter.cloneVector(ObjectGetter.filter(rec2prec, p->p.getFirst()>=RECALCHECKPOINT2)), 
				p->Math.abs(p.getFirst()-RECALCHECKPOINT2), false);

		if(rec95Info.size()>0) {
			PRECAT95RECALL=rec95Info.get(0).getSecond();
		}
		
		
		RocInfo rocinfo=new RocInfo();
		// Pairs are passed as (score, label), the reverse of the AUPR input order.
		this.AUROC=rocinfo.calc_roc_own(ObjectGetter.map(datTuple, x->Pair.create(x.get1(), x.get0())), true, higherscorebetter, ties);
		this.roc=rocinfo.odata;

		
		int ntrues_including_ties=ObjectGetter.filteredSize(datTuple, x->x.getFirst());
		
		// predictedpp is applied to every item here, so unlike the helpers' predicted filter it
		// must not be null.
		Vector<Boolean> trues_true=ObjectGetter.filter_and_map(
				data
				, x->predictedpp.apply(x)
				, x->istrue.apply(x)
				);
		this.npred=trues_true.size();
		this.pred_true=ObjectGetter.filteredSize(trues_true, x->x);


		// Example: 8 predicted items, 6 of them true, 10 trues overall give PREC 0.75, RECALL 0.6
		// and F1 0.667.
		this.PREC=trues_true.size()==0?-1:(pred_true+0.0)/trues_true.size();
		this.RECALL=ntrues_including_ties==0?-1:(pred_true+0.0)/ntrues_including_ties;

		// The -1 sentinels, like no true prediction, give an F1 of 0.
		this.F1score=PREC<=0||RECALL<=0?0:2.0*PREC*RECALL/(PREC+RECALL);
			


	}


	/**
	 * ROC curve points taken from RocInfo.odata after calc_roc_own; drawAUROC plots them as FPR
	 * against TPR.
	 */
	public Vector<UPair<Double>> roc;

	public Line drawAUROC(PlotCreator plotter){
		return drawAUROC(plotter, title);
	}
	public Line drawAUROC(PlotCreator plotter, String titlenew){
		return drawLine(plotter, titlenew, true);
	}

	public Line drawAUPR(PlotCreator plotter){
		return drawAUPR(plotter, title);
	}
	public Line drawAUPR(PlotCreator plotter, String titlenew){
		return drawLine(plotter, titlenew, false);
	}

	/**
	 * The legend title gets the area in percent appended, for example "model AUROC: 95.000";
	 * points are plotted in stored order, first element as x.
	 */
	Line drawLine(PlotCreator plotter, String titlenew, boolean AUROC){

		double AUC=AUROC?this.AUROC:this.AUPRC;
		
		String x="AUPRC";
		if(AUROC) x="AUROC";
		
		titlenew=String.format("%s %s: %2.3f", titlenew, x, AUC*100);
		
		Vector<UPair<Double>> dat=AUROC?this.roc:this.rec2prec;
		

		Line ln=plotter.line(titlenew, 
				IteratorUtils.rangev(dat.size()), n->dat.get(n).getFirst(), n->dat.get(n).getSecond()
				);
		return ln;
	}

	public static BufferedImage drawAUROC(PlotCreator plotter, Vector<PerformanceResult> x){
		return draw(plotter, true, x);
	}
	
	public static BufferedImage drawAUROC(PlotCreator plotter, PerformanceResult... x){
		return draw(plotter, true, x);
	}
	
	public static BufferedImage drawAUPR(PlotCreator plotter, PerformanceResult... x){
		return draw(plotter, false, x);
	}
	
	public static BufferedImage drawAUPR(PlotCreator plotter, Vector<PerformanceResult> x){
		return draw(plotter, false, x);
	}
	
	static BufferedImage draw(PlotCreator plotter, boolean auroc, PerformanceResult... x){
		return draw(plotter, auroc, ObjectGetter.toVector(x));
	}
	
	/**
	 * A plotter created here is destroyed after the image is taken, while one passed in is left
	 * open for further use; labels are set only after all lines are added.
	 */
	static BufferedImage draw(PlotCreator plotter, boolean auroc, Vector<PerformanceResult> x){
		boolean createPC=plotter==null;
		PlotCreator pc=plotter!=null?plotter:new PlotCreator();
		for(PerformanceResult rr:x){
			rr.drawLine(pc, rr.title, auroc);
		}
		if(auroc){
			pc.setLabels("FPR", "TPR", "bottomleft");
		}else{
			pc.setLabels("RECALL", "PREC", "bottomleft");
		}

		BufferedImage out=pc.getImage();
		if(createPC){
			pc.destroy();
		}

		return out;
	}

	@Override
	public String toString(){
		// Prints fractions as percentages in the layout the pattern expects, so parse can read the
		// output back, except for the checkpoint tail.
		return String.format("%s %d pred trues: %d/%d (ntrues: %d) pred. E PREC: %2.3f RECALL: %2.3f F1: %2.3f AUROC: %2.3f AUPR: %2.3f PREC at %2.2f%% recall: %2.2f"
				, title, ndata, pred_true, npred, ntrues, 100*PREC, 100*RECALL, 100*F1score, 100*AUROC, 100*AUPRC, 100*RECALCHECKPOINT, 100*this.PRECAT80RECALL);	
	}


	/**
	 * Parses a sample line and prints it again; the checkpoint value prints as 0 because parse
	 * does not read it.
	 */
	public static void main(String[] cmd){
		System.out.printf("%s\n", parse("msqRob 7272 pred trues: 719/766 (ntrues: 728) pred. E PREC: 93.864 RECALL: 98.764 F1: 96.252 AUROC: 99.781 AUPR: 99.203 PREC at 80.00% recall: 99.83"));
	}
	


	
}
