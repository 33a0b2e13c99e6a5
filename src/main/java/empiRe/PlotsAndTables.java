/*
 * Turns differential-analysis results into tables, text files and plots. Per-entry results become
 * a DataTable or a volcano plot, and the background distributions of an EmpiRe run are grouped and
 * drawn as normalized cumulative fold-change curves. Normalized intensities of every measurement
 * are written as a tab-separated matrix. Condition-pair names are joined and split with the
 * separator VS.
 */
package empiRe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class PlotsAndTables {

/**
 * One row per entry: its measurement id, FDR, fold change and the number of sub-entries it was
 * computed from.
 */
public static DataTable toTable(Vector<EntryDiffInfo> diffinfo){
		
		return DataTable.buildTable(diffinfo, DataTable.buildHeader("id",(EntryDiffInfo e)->e.mes.getId())
				.add("FDR", (EntryDiffInfo e)->e.fdr)
				.add("FC",  (EntryDiffInfo e)->e.FC)
				.add("num_peps_used", (EntryDiffInfo e) -> e.sub.size()));
	
		
	}
	
	public static void printNormedIntensities(EmpiRe re,UPair<String> tpairing,File outfile){
		HashMap<String,HashMap<String,Double>>data_here = new HashMap<String,HashMap<String,Double>>(); 
		HashSet<String> cols = new HashSet<String>();
		
		// Both condition flags are visited. Each replicate value becomes a cell whose row key is
		// the quantified measurement id and the sub-measurement id joined by a tab, and whose
		// column is the condition name plus _rep and the replicate index, e.g. cond_rep0.
		for(Boolean b : ObjectGetter.toVector(true,false)){
			
			for(Measurement quant : re.data.keySet()){
				for(Measurement pre : re.data.get(quant)){
					Vector<Double> vals = pre.getData().get(b);
					for(int i = 0; i < vals.size(); i++){
						MapBuilder.updateM(data_here, String.format("%s\t%s", quant.getId(),pre.getId()), String.format("%s_rep%s", tpairing.get(b),i),vals.get(i));
						cols.add(String.format("%s_rep%s", tpairing.get(b),i));
						
					}
				}
			
			}
			
		}
		PrintWriter out = FileUtils.getWriter(outfile);
		// Columns are sorted, but rows follow HashMap order; a cell that a row lacks prints as
		// null.
		Vector<String> orderdcol = ObjectGetter.toSortedVector(cols,true);
		out.printf("protein\tpeptide");
		ObjectGetter.apply(orderdcol, (col) -> {out.printf("\t%s",col);});
		out.printf("\n");
		for(String pre : data_here.keySet()){
			out.printf("%s",pre);
			ObjectGetter.apply(orderdcol, (rep)->{out.printf("\t%s",data_here.get(pre).get(rep));});
			out.printf("\n");
		}
		out.close();
	}
	public static BufferedImage volcano_plot(Vector<EntryDiffInfo> riv){
		return volcano_plot(riv,"",null);
	}
	public static BufferedImage volcano_plot(Vector<EntryDiffInfo> riv,String title,File folder){
		PlotCreator creator = new PlotCreator();
		
		// The y axis is -log10 of the FDR, so an FDR of 0.01 plots at 2.
		creator.scatter("", riv, (EntryDiffInfo rii) -> rii.getFC(),(EntryDiffInfo rii) -> -NumUtils.logN(rii.fdr,10.0) );
		
		creator.setLabels("log2(FC)", "-log10(fdr)", null);
		// The title also reports how many entries have an FDR below 0.05.
		creator.setTitle("%s\n(%d <0.05)", title,ObjectGetter.filter(riv, rii -> rii.fdr < 0.05).size());
		if(folder!=null)
		creator.writeInMultipleFormats(new File(folder,title+"volcano.png"));
		
		// The image is taken before destroy releases the creator.
		BufferedImage img = creator.getImage();
		creator.destroy();
		return img;
	}
	
	public static BufferedImage plot_BGdists(EmpiRe re,int num_dists){
		HashMap<Integer,Vector<MeasurementBackGroundDistribution>> mbgd = split_rmdistss(num_dists,re.backGroundDistributions);
		
		HashMap<Integer,long[]> combined_dists = new HashMap<Integer,long[]>();
		for(Integer groupnum : mbgd.keySet()){
			// Each group's curve is cut to the length of its shortest cumulative array, so every
			// member can be summed bin by bin.
			int rv_length = NumUtils.min(mbgd.get(groupnum),rmds->rmds.combined_fcinfo.cumulative.length);
			long[] cumul_binned_fc = new long[rv_length];
			combined_dists.put(groupnum, cumul_binned_fc);
			for(MeasurementBackGroundDistribution rmbgd : mbgd.get(groupnum)){
				
				for(int i =0; i < rv_length; i++){
					cumul_binned_fc[i]+=rmbgd.combined_fcinfo.cumulative[i];
				}
			}
		}
		
		PlotCreator pc = new PlotCreator();
		for(Integer cid : combined_dists.keySet()){
			long[] comb_dist_here = combined_dists.get(cid);
			// The last cumulative count is the group total, so dividing by it makes each curve end
			// at 1; bin x is drawn at fold change x/20, e.g. bin 20 at 1.0.
			double tot = comb_dist_here[comb_dist_here.length-1];
			pc.line(""+cid, IteratorUtils.rangev(comb_dist_here.length), x->x/20.0, x->comb_dist_here[x]/tot);
		}
		pc.setLimits(0.0,3.0 ,null,null);
		pc.setLabels("fc","cumfreq", "bottomright");
		return pc.getImage(true);
	}
	public static HashMap<Integer,Vector<MeasurementBackGroundDistribution>> split_rmdistss(int num_dists,Vector<MeasurementBackGroundDistribution> ss_){
		HashMap<Integer,Vector<MeasurementBackGroundDistribution>> rv = new HashMap<Integer,Vector<MeasurementBackGroundDistribution>>();
		// at least one distribution per group
		int sizeperdist = Math.max(1, ss_.size()/ num_dists);
		
		// Consecutive runs of sizeperdist items share the group index i/sizeperdist, so leftovers
		// form an extra group: 10 items with num_dists 3 give size 3 and groups 0 to 3, the last
		// holding one item. num_dists must be non-zero.
		for(int i = 0; i < ss_.size(); i++){
			MapBuilder.updateV(rv, i/sizeperdist,ss_.get(i));
		}
		return rv;
	}

	
	public static UPair<String> get_pairs_from_name(String p){
		// Splits on VS and keeps the first two parts, so ctrlVStreat gives (ctrl, treat); a name
		// without VS has no second part and fails.
		String[] splinhi = p.split("VS");
		return UPair.createU(splinhi[0],splinhi[1]);
	}
	public static String get_pairname(String a,String b){
		return String.format("%sVS%s",a,b);
	}
	public static String get_pairname(UPair<String> p){
		return get_pairname(p.getFirst(),p.getSecond());
	}
}
