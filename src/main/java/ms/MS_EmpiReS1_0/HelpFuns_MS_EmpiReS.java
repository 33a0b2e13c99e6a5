package ms.MS_EmpiReS1_0;

import empiRe.Measurement;
import empiRe.PlotsAndTables;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.ColorPalettes;
import lmu.utils.plotting.PlotCreator;

/**
 * Helpers of the views of ms.MS_EmpiReS1_0: colours of the protein sets, fold changes of
 * peptides and sets, peptide locations and the small plots built from them.
 */
public class HelpFuns_MS_EmpiReS {
	/** colour of each set label (t1 and t2 label the sides of simulated pairs) */
	static HashMap<String,Color> subset2col=new HashMap<String,Color>();
	static{
		subset2col.put("excl1", ColorPalettes.Set1[0]);
		subset2col.put("t1", ColorPalettes.Set1[0]);
		subset2col.put("excl2", ColorPalettes.Set1[1]);
		subset2col.put("t2", ColorPalettes.Set1[1]);
		subset2col.put("union", ColorPalettes.Set1[2]);
	}
	static Vector<Double> QUANTILES=ObjectGetter.toVector(0.05,0.25,0.5,0.75,0.95);

	/** the log2 fold changes of one peptide between the samples of the same replicate */
	static class SameRepInfo{
		Vector<Double> samerep_pepfcs=new Vector<Double>();
	}

	/**
	 * For each peptide of both sides (and, with with_eqclass_peps, of the remaining equivalence
	 * class) the log2 ratios condition 2 over condition 1 of replicate i against replicate i
	 * (a paired design); peptides without such a ratio (zeros) get no entry.
	 */
	static HashMap<Measurement,SameRepInfo> get_samerep_infos(TPairSubsetInfo tpi, boolean with_eqclass_peps){
		Vector<Measurement> peps=VectorUtils.join(tpi.pepmeas_t1t2.getFirst(), tpi.pepmeas_t1t2.getSecond());
		if(with_eqclass_peps && tpi.remaining_eqclass_peps!=null)
			peps.addAll(tpi.remaining_eqclass_peps);
		HashMap<Measurement,SameRepInfo> ret=new HashMap<Measurement,SameRepInfo>();
		for(Measurement m:peps){
			SameRepInfo sri=new SameRepInfo();
			UPair<Vector<Double>> d=m.getData();
			for(int i=0; i<Math.min(d.getFirst().size(), d.getSecond().size()); i++){
				if(d.getFirst().get(i)>0 && d.getSecond().get(i)>0)
					sri.samerep_pepfcs.add(NumUtils.logN(d.getSecond().get(i)/d.getFirst().get(i), 2));
			}
			if(sri.samerep_pepfcs.size()>0)
				ret.put(m, sri);
		}
		return ret;
	}

	/** the amino acids of a peptide id: the part after the last ".", without modifications in brackets, charge or other decoration */
	static String get_sequence(Measurement m){
		String id=m.getId().substring(m.getId().lastIndexOf('.')+1);
		return id.replaceAll("\\([^)]*\\)|\\[[^]]*\\]", "").replaceAll("[^A-Z]", "");
	}

	/** the median of all pairwise log2 fold changes of the peptides of side 1 (or 2); null without any */
	static Double get_fc_of_isoform(TPairSubsetInfo tpi, boolean first){
		Vector<Double> fcs=tpi.get_fcpairs().get(first);
		return fcs.size()==0?null:NumUtils.getMedianMean(fcs, true);
	}

	/**
	 * For an excl1/excl2 pair, the abundance of isoform 1 relative to isoform 2: the median mean
	 * intensity of the peptides of side 1 over that of side 2; null for other pairs.
	 */
	static Double estimate_isoform_ratio(TPairSubsetInfo tpi){
		if(!"excl1".equals(tpi.sub1) || !"excl2".equals(tpi.sub2))
			return null;
		Vector<Double> i1=ObjectGetter.map_and_filter(tpi.pepmeas_t1t2.getFirst(), HelpFuns_MS_EmpiReS::mean_intensity, _d->_d>0);
		Vector<Double> i2=ObjectGetter.map_and_filter(tpi.pepmeas_t1t2.getSecond(), HelpFuns_MS_EmpiReS::mean_intensity, _d->_d>0);
		if(i1.size()==0 || i2.size()==0)
			return null;
		return NumUtils.getMedianMean(i1, true)/NumUtils.getMedianMean(i2, true);
	}

	/** mean of the values above 0 of both conditions, 0 without any */
	static double mean_intensity(Measurement m){
		Vector<Double> v=ObjectGetter.filter(m.getMerged(), _d->_d>0);
		return v.size()==0?0:NumUtils.sum(v)/v.size();
	}

	/**
	 * The genomic start and end (inclusive) of the first genomic peptide of each measurement's
	 * sequence; (0,0) when gpo is null or does not know the sequence.
	 */
	static HashMap<Measurement,UPair<Integer>> get_pep2genelocs(Vector<Measurement> peps, GenomicPeptidOme gpo){
		HashMap<Measurement,UPair<Integer>> ret=new HashMap<Measurement,UPair<Integer>>();
		for(Measurement m:peps){
			HashSet<GenomicPeptide> gps=gpo==null?null:gpo.pep2regs.get(get_sequence(m));
			if(gps==null || gps.isEmpty()){
				ret.put(m, UPair.createU(0, 0));
				continue;
			}
			RegionVector rv=gps.iterator().next().getRegionVector(true);
			ret.put(m, UPair.createU(rv.getX1(), rv.getX2()-1));
		}
		return ret;
	}

	static UPair<String> get_pairs_from_name(String condpair){
		return PlotsAndTables.get_pairs_from_name(condpair);
	}

	/**
	 * The native FDR (-log10) against the difference of the log2 fold changes of the two sides
	 * (log2 mean_fcfc where that is unknown); hits are red. Written to outdir/volcano_<tag>.{script,png,ps}.
	 */
	static void volcano_plot(Vector<TPairSubsetInfo> tpivec, ObjectGetter.Filterer<TPairSubsetInfo> hit, String tag, File outdir){
		Vector<TPairSubsetInfo> hits=ObjectGetter.filter(tpivec, hit);
		Vector<TPairSubsetInfo> others=ObjectGetter.filter(tpivec, _e->!hit.filter(_e));
		PlotCreator pc=new PlotCreator();
		pc.writeInMultipleFormats(new File(outdir, "volcano_"+tag));
		pc.setTitle("%s %s (%d hits)", tpivec.size()==0?"":tpivec.get(0).condpair, tag, hits.size());
		pc.setLabels("log2 FCFC", "-log10(FDR)", null);
		pc.scatter("other", others, HelpFuns_MS_EmpiReS::volcano_x, HelpFuns_MS_EmpiReS::volcano_y).setColor(Color.GRAY);
		pc.scatter("hit", hits, HelpFuns_MS_EmpiReS::volcano_x, HelpFuns_MS_EmpiReS::volcano_y).setColor(Color.RED);
		pc.getImage();
		pc.destroy();
	}
	static double volcano_x(TPairSubsetInfo tpi){
		return tpi.diff_log2fcfc!=null?tpi.diff_log2fcfc:NumUtils.logN(tpi.mean_fcfc, 2);
	}
	static double volcano_y(TPairSubsetInfo tpi){
		return -Math.log10(Math.max(tpi.method2FDR.get("native"), Double.MIN_NORMAL));
	}

	/**
	 * The log2 intensities of every peptide of each set: one column of points per peptide, the
	 * first condition of condpair on the left, the second on the right, in the set's colour.
	 */
	static BufferedImage get_intpoints(PlotCreator pc, String title, HashMap<String,Vector<Measurement>> subset2peps, String condpair){
		UPair<String> conds=get_pairs_from_name(condpair);
		pc.setTitle("%s", title);
		pc.setLabels(String.format("peptides (left %s, right %s)", conds.getFirst(), conds.getSecond()), "log2(intensity)", "topright");
		int x=0;
		for(String subset:ObjectGetter.toSortedVector(subset2peps.keySet(), true)){
			Vector<UPair<Double>> pts=new Vector<UPair<Double>>();
			for(Measurement m:subset2peps.get(subset)){
				for(boolean first:new boolean[]{true, false}){
					double xpos=x+(first?0:0.4);
					ObjectGetter.apply(m.getUsableLogValues().get(first), _y->pts.add(UPair.createU(xpos, _y)));
				}
				x++;
			}
			pc.points(subset, pts).setColor(subset2col.getOrDefault(subset, Color.BLACK));
		}
		return pc.getImage();
	}

	/**
	 * One box (5, 25, 50, 75, 95% quantiles of pep2fcs) per peptide that has fold changes, in the
	 * colour of its set, the sets in sorted order and the peptides by genomic start, labelled by
	 * their location (and with channel2patients the number of patients of the peptide). Saved as
	 * outdir/<title>.png when outdir is given.
	 */
	static BufferedImage get_peptide_boxplot(HashMap<String,Vector<Measurement>> subset2peps, HashMap<String,HashSet<String>> channel2patients,
			HashMap<Measurement,UPair<Integer>> geneloc, String title, PlotCreator pc, HashMap<Measurement,Vector<Double>> pep2fcs, File outdir){
		PlotCreator.BoxPlotBuilder bpb=pc.buildBoxPlot();
		pc.setTitle("%s", title);
		pc.setLabels("", "log2(FC)", null);
		for(String subset:ObjectGetter.toSortedVector(subset2peps.keySet(), true)){
			Vector<Measurement> peps=ObjectGetter.filter(subset2peps.get(subset), pep2fcs::containsKey);
			peps.sort((a,b)->Integer.compare(geneloc.get(a).getFirst(), geneloc.get(b).getFirst()));
			for(Measurement m:peps){
				String label=String.format("%d-%d", geneloc.get(m).getFirst(), geneloc.get(m).getSecond());
				if(channel2patients!=null && channel2patients.containsKey(m.getId()))
					label+=String.format(" n=%d", channel2patients.get(m.getId()).size());
				bpb.addBox(label, NumUtils.getQuantiles(ObjectGetter.cloneVector(pep2fcs.get(m)), QUANTILES, false), subset2col.get(subset));
			}
		}
		BufferedImage bim=bpb.plot();
		if(outdir!=null)
			ImageUtils.saveImage(bim, new File(outdir, title+".png"));
		return bim;
	}

	/** the ys, each with an x drawn evenly from xcenter +- width/2 (fixed seed) */
	static Vector<UPair<Double>> get_xscattered_ydist(Vector<Double> ys, double width, double xcenter){
		Random r=new Random(ys.size());
		return ObjectGetter.map(ys, _y->UPair.createU(xcenter+(r.nextDouble()-0.5)*width, _y));
	}

	/** a black line across xcenter +- width/2 at each quantile, the median one wider */
	static void add_quantiles(Vector<Double> q5, double width, double xcenter, PlotCreator pc){
		for(int i=0; i<q5.size(); i++){
			double w=i==q5.size()/2?width:width/2;
			pc.line("", ObjectGetter.toVector(xcenter-w/2, xcenter+w/2), ObjectGetter.toVector(q5.get(i), q5.get(i))).setColor(Color.BLACK);
		}
	}
}
