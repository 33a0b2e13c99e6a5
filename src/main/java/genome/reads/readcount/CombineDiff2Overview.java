/*
 * Reads a tab-separated table of differential results whose columns come in pairs named
 * '<c1>_vs_<c2>.log2fc' and '<c1>_vs_<c2>.worst_fdr', and builds an HTML overview from it. main
 * derives the comparisons from the headers, loads one DiffInfo per gene row, and regroups them
 * into one DiffSetup per comparison. It then lays out a matrix over the sorted conditions, where
 * each off-diagonal cell shows a count of significant genes and links to a per-comparison page
 * written by writeDiffExp. When a cell finds its comparison stored in the other direction, fold
 * changes are negated on that page. One PlotCreator is shared by all pages and destroyed after the
 * table, and a heatmap of the counts closes the overview.
 */
package genome.reads.readcount;

import static java.lang.Math.abs;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.buildReverseMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filter_and_map;
import static lmu.utils.ObjectGetter.filteredSize;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapToSet;
import static lmu.utils.ObjectGetter.map_and_filter;
import static lmu.utils.ObjectGetter.toSortedVector;

import genome.GeneInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

/**
 * combine diff-results to a HTML-page that gives an overview about the different results
 * 
 *
 */
public class CombineDiff2Overview {
	
	static final String LOG2FC = ".log2fc";
	static final String FDR = ".worst_fdr";
	
	static final String VS = "_vs_";
	/**
	 * Holds one table row: the gene id plus, for every comparison key, a pair of FDR first and
	 * log2 fold change second.
	 */
	static class DiffInfo {
		String gene;
		HashMap<String,UPair<Double>> diff2fdrlogfc = new HashMap<>();
		public DiffInfo(HeaderedReader hr, Vector<String> diffs) {
			this.gene = hr.getString("id");
			for (String d: diffs) {
				diff2fdrlogfc.put(d, UPair.createU(hr.getDbl(d+FDR), hr.getDbl(d+LOG2FC)));
			}
		}
	}
	
	/**
	 * a diff-setup represents one possible analysis i.e. 2 conditions
	 *
	 */
	static class DiffSetup {
		UPair<String> condpair;
		HashMap<String,UPair<Double>> gene2fdrlogfc = null;		
		/**
		 * Picks each gene's pair for the single comparison c1_vs_c2, e.g. c1 = A and c2 = B read
		 * the key 'A_vs_B' from every gene.
		 */
		public DiffSetup(String c1,String c2,Collection<DiffInfo> genes) {
			condpair = UPair.createU(c1, c2);
			String k = getDiffKey(c1, c2);
			gene2fdrlogfc = buildMap(genes, g -> g.gene, g -> g.diff2fdrlogfc.get(k));
		}		
	}
	static String getDiffKey(String c1,String c2) {
		return String.format("%s%s%s",c1,VS,c2);
	}
	
	/**
	 * get the diff-setup + true if given in reverse direction
	 */
	static Pair<DiffSetup,Boolean> getDiff(HashMap<String, DiffSetup> diffinfos,String c1,String c2) {
		// Tries c1_vs_c2 first, then c2_vs_c1; a hit in the second form is flagged true so the
		// caller can flip the direction, and null means neither exists.
		DiffSetup di = diffinfos.get(getDiffKey(c1, c2));
		if (di != null) return Pair.create(di,false);
		if (null != (di = diffinfos.get(getDiffKey(c2, c1)))) return Pair.create(di, true);
		return null;
	}

	public static String writeDiffExp(Pair<DiffSetup,Boolean> pd,File od,HashMap<String, GeneInfo> ginfos,PlotCreator pc) {
		double PTRESH = 0.05;
		// For a reversed hit the condition pair is swapped and every log2FC negated while FDRs
		// stay, so the page always reads row condition versus column condition.
		UPair<String> cp = !pd.getSecond() ? pd.getFirst().condpair : UPair.swapU(pd.getFirst().condpair);
		HashMap<String,UPair<Double>> res = !pd.getSecond() ? 
				pd.getFirst().gene2fdrlogfc : buildMap(pd.getFirst().gene2fdrlogfc.entrySet(), 
						en -> en.getKey(),en -> !pd.getSecond() ? en.getValue() : UPair.createU(en.getValue().getFirst(),-en.getValue().getSecond())
						);
		File subd = new File(od,String.format("%s%s%s",cp.getFirst(),VS,cp.getSecond()));
		File of = new File(subd,"index.html");
		subd.mkdirs();
		PrintWriter pw = FileUtils.getWriter(of);
		pw.printf("<h2>%s vs %s</h2>\n",cp.getFirst(),cp.getSecond());
		// plot the data		
		pc.scatter("all (" + res.size() + ")", res.values(),pt -> pt.getSecond(),pt -> -NumUtils.logN(pt.getFirst(), 10));
		// Significant means FDR at most 0.05 and absolute log2FC at least 1; e.g. (0.01, -1.5)
		// counts as down, while (0.01, 0.5) is left out.
		Vector<UPair<Double>> signif = filter(res.values(),rv -> rv.getFirst() <= PTRESH && abs(rv.getSecond()) >= 1);
		if (signif.size() > 0) {
			pc.scatter(String.format("signif (%d: %d up, %d dn)",signif.size(),filteredSize(signif,pt -> pt.getSecond() > 0),filteredSize(signif,pt -> pt.getSecond() < 0)),signif,pt -> pt.getSecond(),pt -> -NumUtils.logN(pt.getFirst(), 10));
		}
		pc.setLabels("log2FC", "-log10(FDR)", "bottomright");
		File vulc = new File(subd,"vulcano.png");
		pc.writeImage(vulc);
		pw.printf("<img src='%s'><br>\n",vulc.getName());
		// top genes
		Vector<Pair<GeneInfo,UPair<Double>>> reslist = map_and_filter(res.entrySet(), 
				en -> Pair.create(ginfos.get(en.getKey()),en.getValue()),
				en -> (en.getFirst() != null) && en.getSecond().getFirst() <= PTRESH);
		// Genes without a GeneInfo are dropped, and only the FDR cutoff applies here, not the
		// fold-change one; the list is ordered by absolute log2FC, as the heading's highest fold
		// change wording reflects.
		reslist = NumUtils.sort(reslist,rv -> abs(rv.getSecond().getSecond()),true);
		int toshow = Math.min(reslist.size(),20);
		// The second number counts every gene under the FDR cutoff, including those without
		// GeneInfo, so it can exceed the listed candidates.
		pw.printf("Top %d/%d (highest fold change) significantly differential genes\n<ol>",toshow,filteredSize(res.values(), pt -> pt.getFirst() <= PTRESH));
		for (int i = 0 ; i < toshow ; i++) {
			Pair<GeneInfo,UPair<Double>> p = reslist.get(i);
			// Links are keyed by their first element and printed in sorted key order, joined by
			// non-breaking spaces; a repeated key keeps one entry.
			HashMap<String,String> lmap = buildMap(p.getFirst().links,lk -> lk.getFirst(),lk -> lk.getSecond());
			Vector<String> lsorted = toSortedVector(lmap.keySet(),true);
			pw.printf("<li><b>%s</b> FC: <b>%.2f</b> FDR: <b>%g</b> %s , %s</li>\n",p.getFirst().getSymbol(),p.getSecond().getSecond(),p.getSecond().getFirst(),p.getFirst().description,StringUtils.joinObjects("&nbsp;", map(lsorted,l -> lmap.get(l))));
		}
		pw.close();
		// The returned path is relative to od, so it works as a link from overview.html written in
		// that same directory.
		return subd.getName() + File.separator + of.getName();
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("table","ginfos","od");
		cmd.setFile("table","ginfos");
		cmd.setDir("od");
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd})) return;
		HashMap<String,GeneInfo> ginfos = GeneInfo.readGeneInfos(cmd.getFile("ginfos"));
		
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		File ctable = cmd.getFile("table");
		// Comparison names are the headers ending in .log2fc with that suffix cut off; each one
		// needs a matching .worst_fdr column for the reader set up below.
		Vector<String> diffs = filter_and_map(FileUtils.getHeaders(ctable), hd -> hd.endsWith(LOG2FC), hd -> hd.substring(0,hd.length() - LOG2FC.length()));
		System.out.printf("got %d diffs: %s\n",diffs.size(),diffs);
		HeaderedReader hr = FileUtils.getHeaderedReader("\t").add("id");
		apply(diffs,df -> {
			hr.add(df+LOG2FC);
			hr.add(df+FDR);			
		});
		HashMap<String,DiffInfo> diffinfos = buildReverseMap(FileUtils.getConvertedHrIterator(ctable, hr, false, hd -> new DiffInfo(hd,diffs)),df -> df.gene);
		// Each name is split at _vs_ and its first two parts form the condition pair; a name
		// without _vs_ makes sp[1] throw, and parts after a second _vs_ are ignored.
		HashMap<String,DiffSetup> diffsetups = buildReverseMap(map(map(diffs,df -> df.split(VS)),sp -> new DiffSetup(sp[0],sp[1],diffinfos.values())),ds -> getDiffKey(ds.condpair.getFirst(),ds.condpair.getSecond()));
		log.info("got %d diff genes",diffinfos.size());
		// Conditions are the union of both sides of every comparison, sorted once so rows and
		// columns share one order.
		HashSet<String> conditions = mapToSet(diffs,df -> df.split(VS)[0]);
		conditions.addAll(mapToSet(diffs,df -> df.split(VS)[1]));
		Vector<String> cv = toSortedVector(conditions, true);
		File od = cmd.getFile("od");
		PrintWriter pw = FileUtils.getWriter(od, "overview.html");
		double FCTRESHOLD = 1;
		double pvaltreshold = 0.05;
		pw.printf("<h2>overview of number significants log2(FC) >= %.2f FDR <= %.2f</h2>\n",FCTRESHOLD,pvaltreshold);
		pw.printf("<table border=1><tr><th>condition 1/2</th>%s</tr>\n",StringUtils.joinObjects("",map(cv,cn -> String.format("<th>%s</th>",cn))));
		System.out.printf("condvec: %s\ndiffs: %s\n",cv,diffsetups.keySet());
		Vector<Tuple3<String,String,Double>> vals = new Vector<>();
		PlotCreator pc = new PlotCreator();
		for (int i = 0 ; i < cv.size(); i++) {
			pw.printf("<tr><th>%s</th>",cv.get(i));
			for (int j = 0 ; j < cv.size() ; j++) {
				if (i == j) {
					pw.printf("<td>-</td>");
				} else {
					// A stored comparison is reached once directly and once reversed from the
					// mirrored cell, giving two pages in differently named subdirectories.
					Pair<DiffSetup,Boolean> di = getDiff(diffsetups, cv.get(i), cv.get(j));
					if (di == null) {
						pw.printf("<td>X</td>");
					} else { 
						// number of significants: 
						int nsig = filteredSize(di.getFirst().gene2fdrlogfc.values(),pt -> pt.getFirst() <= pvaltreshold && abs(pt.getSecond()) >= FCTRESHOLD);
						vals.add(Tuple3.create(cv.get(i),cv.get(j),0.0+nsig));
						String link = writeDiffExp(di, od,ginfos,pc);
						pw.printf("<td><a href='%s'>%d (rev: %s)</a></td>\n",link,nsig,di.getSecond());
					}
				}
			}
			pw.printf("</tr>");
		}
		pw.printf("</table>\n");
		pc.destroy();
		
		// write a heatmap with the data
		PlotCreator.HeatMapBuilder<Double> hmp = PlotCreator.getHeatMapBuilder(0.0);
		// Diagonal cells are set to 0 so every condition appears on both heatmap axes, even one
		// with no comparison.
		apply(cv,cn -> hmp.addValue(cn, cn, 0.0, true));
		apply(vals,tp -> hmp.addValue(tp.get0(), tp.get1(), tp.get2(), true));
		BufferedImage bim = hmp.getImage();
		File of = new File(od,"diffhm.png");
		ImageUtils.saveImage(bim, of);
		pw.printf("<br><img src='%s'><br>",of.getName());
		pw.close();
	}

}
