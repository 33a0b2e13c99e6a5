/*
 * Compares proteomic splicing signals with RNA-Seq results for transcript pairs that carry RNA
 * info. One routine scatters the proteomic log2 FCFC difference against the RNA one in a square
 * window. Another writes a TSV with one row per such pair. A third boxplots the RNA fold changes
 * of a pair's two transcripts. Plots are shown on screen and saved, and each PlotCreator is
 * destroyed afterwards.
 */
package ms.MS_EmpiReS1_0;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.plotting.PlotCreator;

public class VisualizeRNASplicing {


	public static void scatter_fcfcs_of_RNA_and_proteome(
			Vector<TPairSubsetInfo> tpivec,
			File outdir){
		// Only pairs with RNA info are kept, because the plot and get_max_fcfc read rti fields on
		// every element.
		Vector<TPairSubsetInfo> tpivec_w_rnainfo = 
				ObjectGetter.filter(
						tpivec,
						_e -> _e.rti!=null);
		PlotCreator pc = 
				new PlotCreator();
		double max_fc = get_max_fcfc(tpivec_w_rnainfo);
		ObjectGetter.map(
				tpivec_w_rnainfo, 
				_e -> _e.diff_log2fcfc);
		ObjectGetter.map(
				tpivec_w_rnainfo,
				_e -> _e.rti.diff_log2fcfc);
		// X is the proteomic difference and Y is the RNA difference of the same pair.
		pc.scatter(
				"",
				tpivec_w_rnainfo,
				_e -> _e.diff_log2fcfc, 
				_e -> _e.rti.diff_log2fcfc);
		pc.setLabels("proteomics log2FCFC", "RNA-Seq log2FCFC", "topright");
		// Equal limits on both axes come from the largest absolute value of either kind. For
		// example, a proteomic maximum of 1.5 and an RNA maximum of 2.3 give -2.3..2.3 on both
		// axes.
		pc.setLimits(-max_fc, max_fc, -max_fc, max_fc);
		pc.abline("", null, null, 0, 100);
		pc.abline("", null, null, 0, 0);
		BufferedImage bim = pc.getImage();
		ImageUtils.showImage("", bim);
		ImageUtils.
			saveImage(
				bim,new File(
					outdir,
					"proteomics_vs_rna_scatter.png"));
		pc.
			destroy();
	}

	/**
	 * Takes the largest absolute diff_log2fcfc of the proteomic values and of the RNA values, then
	 * returns the bigger of the two. Every element must have a non-null rti.
	 */
	private static double get_max_fcfc(
			Vector<TPairSubsetInfo> tpivec) {
		double max_proteomics = NumUtils
				.max(
					ObjectGetter
					.map(
						tpivec, 
						_e -> Math.abs(
								_e.diff_log2fcfc)));
		double max_rna = NumUtils
				.max(
						tpivec, 
						_e -> Math.abs(_e.rti.diff_log2fcfc));
		return NumUtils.max(max_proteomics, max_rna);
	}


	public static void print_rna_details(
			Vector<TPairSubsetInfo> tpivec,
			SearchIDsplicePeps sips,
			File outdir){
		//print IDspliceps searches with respect to new rnaseq info
		//file for detailed investigation
		PrintWriter pw = FileUtils.
			getWriter(new File(String.format(
					"%s/rna_infos.tsv",
					outdir)));
		// The 17 header columns follow the exact order of the 17 values printed per row below,
		// alternating RNA and protein values from t1_rna onward.
		pw.printf(
			"gene\t"+
			"inverted\t"+
			"tpi_rank\t"+
			"fdr_rna\t"+
			"fdr_protein\t"+
			"IDsplice\t"+
			"splicepeps\t"+
			"t1_rna\t"+
			"t1_protein\t"+
			"t2_rna\t"+
			"t2_protein\t"+
			"fc1_rna\t"+
			"fc1_protein\t"+
			"fc2_rna\t"+
			"fc2_protein\t"+
			"diff_fc_rna\t"+
			"diff_fc_protein\n");
		Vector<TPairSubsetInfo> tpivec_w_rnainfo = 
				ObjectGetter.filter(
						tpivec,
						_e -> _e.rti!=null);
		for(TPairSubsetInfo tpi:tpivec_w_rnainfo){
			pw.printf(
				"%s",
				tpi.gene);
			pw.printf(
				"\t%s",
				tpi.rti.inverted);
			pw.printf(
				"\t%s",
				tpi.rti.tpi_rank);
			pw.printf(
				"\t%s",
				tpi.rti.fdr);
			// Protein FDR is read from the "native" method entry.
			pw.printf(
				"\t%s",
				tpi.method2FDR.get("native"));
			// IDsplice is true only when sips is given and lists this gene as a splice gene for
			// the pair's condition pair; a null sips yields false.
			pw.printf(
				"\t%s",
				sips!=null
				&&
				sips.condpair2splicegenes
					.containsKey(tpi.condpair)
				&&
				sips.condpair2splicegenes
					.get(tpi.condpair)
					.contains(tpi.gene));
			pw.printf(
				"\t%s",
				tpi.splicpeps);
			pw.printf(
				"\t%s",
				tpi.rti.t1);
			pw.printf(
				"\t%s",
				tpi.t1);
			pw.printf(
				"\t%s",
				tpi.rti.t2);
			pw.printf(
				"\t%s",
				tpi.t2);
			pw.printf(
				"\t%s",
				tpi.rti.fc_t1);
			// The boolean selects which transcript's protein fold change is written: true fills
			// fc1_protein, and false below fills fc2_protein.
			pw.printf(
				"\t%s",
				HelpFuns_MS_EmpiReS
					.get_fc_of_isoform(
						tpi,
						true));
			pw.printf(
				"\t%s",
				tpi.rti.fc_t2);
			pw.printf(
				"\t%s",
				HelpFuns_MS_EmpiReS
					.get_fc_of_isoform(
						tpi,
						false));
			pw.printf(
				"\t%s",
				tpi.rti.diff_log2fcfc);
			pw.printf(
				"\t%s",
				tpi.diff_log2fcfc);
			pw.printf(
				"\n");
		}
		// The writer is flushed and closed only after all rows are written.
		pw.
			flush();
		pw.
			close();
	}
	
	/**
	 * Draws one box per transcript of the pair from the quantiles of its RNA fold changes,
	 * labelled with transcript id and value count (e.g. "T1_12") and coloured by subset. The image
	 * is always shown but saved only when outdir is non-null, and tpi.rti must be non-null.
	 */
	public static void get_rna_tpair_boxplot(TPairSubsetInfo tpi,File outdir){
		PlotCreator pc = new PlotCreator();
		PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
		RNATPairInfo rna_tpi = tpi.rti;
		Vector<Double> fcs_t1 = rna_tpi.get_fcs(true);
		Vector<Double> fcs_t2 = rna_tpi.get_fcs(false);
		bpb.addBox(
				String.format(
						"%s_%d",
						tpi.t1,
						fcs_t1.size()), 
				NumUtils.getQuantiles(
						fcs_t1, 
						HelpFuns_MS_EmpiReS.QUANTILES,
						false),
				HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1));
		bpb.addBox(
				String.format(
						"%s_%d",
						tpi.t2,
						fcs_t2.size()), 
				NumUtils.getQuantiles(
						fcs_t2, 
						HelpFuns_MS_EmpiReS.QUANTILES,
						false),
				HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2));
		BufferedImage bim_rna_boxplot = bpb.plot();
		ImageUtils.showImage("", bim_rna_boxplot);
		if(outdir!=null){
			ImageUtils.saveImage(
				bim_rna_boxplot, 
				new File(
					outdir,
					String.format(
							"%s_rna_boxplot.png",
							tpi.gene)));
		}
		pc.
			destroy();
	}
	
}
