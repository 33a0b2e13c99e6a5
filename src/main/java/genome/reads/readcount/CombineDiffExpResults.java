/*
 * Combines differential-expression results that were computed several times for the same condition
 * pairs, once per setup (mapper, counter, count type, downsampling type) and per test method, into
 * consistency reports, plots and one combined gene table. Per-setup directories come from the
 * diffexps list: getCondPairDirs matches them to a condition pair in either orientation, and
 * getCondPairData reloads each one, keeps only the allowed methods and flips fold changes of
 * reversed pairs. The loaded setups feed every report: conservative per-gene consensus values
 * (worst FDR, log2FC nearest zero), mapper and method correlations, double-differential pages and
 * gene signatures. The consensus values are kept in g2cp2consvals. createConsistencyFullDataTable
 * fills it, or writeOverview reads it back from combined_full.tsv, and the double-differential
 * pages later read it. writeOverview also sets the output directory od, which the page writers
 * need before they run.
 */
package genome.reads.readcount;

import static lmu.utils.plotting.PlotCreator.getHeatMapBuilder;

import genome.GeneInfo;
import genome.reads.readcount.DiffDiffCheck.MultiDiffExpGene;
import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.PlotCreator.BarPlotBuilder;
import lmu.utils.plotting.PlotCreator.HeatMapBuilder;
import lmu.utils.tuple.Tuple3;

import empiRe.Measurement;

public class CombineDiffExpResults {
	
	/**
	 * Gene ids without this prefix are counted as coming from a different organism in difforg.tsv.
	 */
	String SAME_ORG_PREFIX = "ENS";
	/**
	 * When true, getCondPairData writes each setup's integrated table before flipping, so that
	 * table keeps the orientation stored on disk.
	 */
	boolean writeMultiDifftables = false;
	/**
	 * Comes from the constructor argument, or from the distinct mappers in diffexps; used for the
	 * difforg.tsv modes and as the default mapper list for raw-count columns.
	 */
	Vector<String> mappers = null;
	String USE_SUB_DIR = null;
	Logger log = LogConfig.getLogger();
	File ind;
	/**
	 * Condition pairs to report on, each as (first, second); the report orientation is the one
	 * given here, not the one stored on disk.
	 */
	public Vector<UPair<String>> condpairs = new Vector<>();
	/**
	 * Pairs of condition pairs; writeOverview writes one double-differential page for each entry.
	 */
	Vector<UPair<UPair<String>>> doublediffs = new Vector<>();
	/**
	 * gene id, then condition-pair field name (toCPField, or that name plus ".nointron"), then
	 * consensus value. Threads add to it inside synchronized blocks in
	 * createConsistencyFullDataTable.
	 */
	HashMap<String, HashMap<String,ConsGVal>> g2cp2consvals = new HashMap<>();
	HashMap<String, GeneInfo> ginfos;
	/**
	 * Genomic region info per gene id; when set, the full table gains biotype and
	 * transcript/intron columns and drops ids missing here.
	 */
	HashMap<String, MultiIsoformRegion> gginfos;
	/**
	 * When null, every method of every setup counts; otherwise it restricts methods per pair. Some
	 * lookups use only the exact orientation, others fall back to the swapped pair.
	 */
	public HashMap<UPair<String>, CondPairConsistenceSettings> condpair2settings = null;
	/**
	 * Condition name to raw counts; several conditions can map to the same ExperimentalInfo, which
	 * is why writeOverview de-duplicates the values.
	 */
	HashMap<String, ExperimentalInfo> rawdata = new HashMap<>();
	Vector<SummaryReader.SummaryInfo> summarinfos =null;
	
	/**
	 * A gene counts as significant in checkMapperConsistency when FDR <= FDR_CUTOFF and |log2FC|
	 * >= DIFF_FC_CUTOFF.
	 */
	double FDR_CUTOFF = 0.05;
	double DIFF_FC_CUTOFF = 0.5;
	/**
	 * In correlations, a fold change whose FDR is above this is replaced by 0.0. For example, FDR
	 * 0.1 with log2FC 1.2 is not significant, but it still contributes 1.2; with FDR 0.3 it
	 * contributes 0.0.
	 */
	double FDR_UPPER_CUT = 0.2;
	
	/**
	 * Output directory, set by writeOverview; writeConsistency and the double-differential writers
	 * place their files under it.
	 */
	File od;
	/**
	 * Each entry is a signature name and the condition pairs it is derived from.
	 */
	Vector<Pair<String, Vector<UPair<String>>>> signature_configs = new Vector<>();
	static final String SIGNATURE_HTML = "signature.html";
	/**
	 * Reads the condition pairs from a file; diffexps stays null here, so it must be assigned
	 * before any method that loads setups is called.
	 */
	public CombineDiffExpResults(File d, File cpairs,Vector<String> mappers, HashMap<String, GeneInfo> ginfos) {
		this.ind = d;
		this.ginfos = ginfos;
		this.mappers = mappers;
		condpairs = readCondPairs(cpairs);
	}
	
	public Vector<UPair<String>> getCondpairs() {
		return condpairs;
	}


	/**
	 * read condpairs from a tsv file with at least 2 fields,
	 * the first two fields are the two conditions
	 */
	static Vector<UPair<String>> readCondPairs(File cpairs) {
		// Only the first two tab-separated fields are used, so each line needs at least two
		// fields; extra columns are ignored.
		return ObjectGetter.map(FileUtils.getFieldSets(cpairs, "\t"), _sp-> UPair.createU(_sp[0], _sp[1]) );
	}

	public Vector<String> getMappers() {
		return mappers;
	}
	
	/**
	 * Wraps one stored comparison: copies its setting and path, records whether it must be
	 * flipped, and loads its results from the output directory, labelled by that directory.
	 */
	public DiffReadCountInfo getDiffInfo(CondPairDiffExp cpde, boolean toflip) {
		File subds =cpde.getOutDir();
		DiffReadCountInfo rv = new DiffReadCountInfo();
		
		rv.relativePath = cpde.relativePath;
		rv.setting = cpde.setting;
		rv.diffdir = subds;
		rv.doflip = toflip;
		rv.data = new DiffDiffCheck(subds,ginfos,DiffDiffCheck.getLabel(subds));
		return rv;
	}
	
	public Vector<DiffReadCountInfo> getCondPairDirs(UPair<String> condpair) {
		// A comparison stored as (B, A) is still used for a request of (A, B), with its fold
		// changes flipped later.
		UPair<String> flipped = UPair.swapU(condpair);
		Vector<DiffReadCountInfo> rv = new Vector<>();
		// Reads diffexps, which must not be null; every stored comparison whose pair matches the
		// request in either orientation is picked.
		for (CondPairDiffExp cpde :ObjectGetter.filter(diffexps, _d-> _d.condpair.equals(condpair) || _d.condpair.equals(flipped) ) ) {
			try {
			// doflip is true only when the stored pair is the reversed request; for example,
			// request (A,B) with stored (B,A) gives true.
			rv.add(getDiffInfo(cpde, flipped.equals(cpde.condpair)));
			} catch (Exception e) {
				// A setup that fails to load here is only logged and left out, whereas
				// getCondPairData aborts on any failure.
				log.warn("error: %s at reading from: %s, skip it...\nstacktrace: %s",e.getMessage(),cpde,ExceptionManager.getStackTrace(e));
			}
		}
		return rv;
	}
	
	
	/**
	 * read all diffdirs of a condpair
	 */
	public Vector<DiffReadCountInfo> getCondPairData(UPair<String> condpair) {
		// Every call rereads each setup from disk into a fresh DiffDiffCheck, so the removal and
		// flipping below happen exactly once per instance and never build up across calls.
		Vector<DiffReadCountInfo> rv = new Vector<>();
		// Settings are looked up only in the requested orientation here.
		CondPairConsistenceSettings cpc = condpair2settings==null?null:condpair2settings.get(condpair);
		for (DiffReadCountInfo t :getCondPairDirs(condpair)) {
			File subds = t.diffdir;
			log.info("read next: %s",subds.getAbsolutePath());
			try {
				DiffDiffCheck ddc = new DiffDiffCheck(subds,ginfos,DiffDiffCheck.getLabel(subds));
	            // With settings, getDiffMethods2Use decides from the setting and the loaded data
	            // which methods to keep; without them, every method present is kept.
	            Set<String> diffmethods = cpc == null ?ddc.method2results.keySet():ObjectGetter.toSet(cpc.getDiffMethods2Use(t.setting,ddc));
	            // A setup with no allowed method is dropped entirely, not kept with empty data.
	            if (diffmethods.size() == 0) {
					continue;
	            }
	            // remove invalid
	            if (diffmethods.size() != ddc.method2results.keySet().size()) {
	            	// remove others
	            	Set<String> toremove = SetInfo.minus(ddc.method2results.keySet(), diffmethods);
	            	// Removing the disallowed methods from method2results makes every later
	            	// consumer of this setup see only the allowed ones.
	            	ObjectGetter.apply(toremove, _s-> ddc.method2results.remove(_s));
	            }
				// Replaces the instance loaded by getCondPairDirs with the pruned one.
				t.data = ddc;
				
	            if (writeMultiDifftables) {  
		        	ddc.getMultiDiffTable(ddc.getMultiDiffGenes(false).keySet()).writeCSV(new File(subds,DiffDiffCheck.INTEGRATED_TABLE));
		        }
				// A setup can end up with nothing left after pruning; it is skipped rather than
				// returned empty.
				if (ddc.method2results.size() == 0)
					continue;
				if (t.doflip)
					ddc.flipFC();
				// Built only now, so the cached genes hold no removed method and read as first vs
				// second.
				ddc.getMultiDiffGenes();
				rv.add(t);
			} catch (Exception e) {
				// Any failure while loading one setup aborts the whole run, with the directory in
				// the message.
				throw new FRuntimeException("error: %s while reading from %s",e,new Object[] {e.getMessage(), subds.getAbsolutePath()});
			}
		}
		return rv;
	}

	/**
	 * File prefix for a double comparison: ((A,B),(C,D)) gives "A_VS_B_DVS_C_VS_D".
	 */
	static String dbld2pref(UPair<UPair<String>>cp2cp) {
		return String.format("%s_VS_%s_DVS_%s_VS_%s",
   	 		 cp2cp.getFirst().getFirst(),cp2cp.getFirst().getSecond(),
 			 cp2cp.getSecond().getFirst(),cp2cp.getSecond().getSecond());
	}
	
	/**
	 * Mean of the nonzero values for the first or the second condition, or pseudo when
	 * getMeanWoZero returns null.
	 */
	public static double getMWoZeroPseudo(Measurement m, boolean first, double pseudo ) {
		Double rv = m.getMeanWoZero(first);
		return rv ==null?pseudo:rv;
	}
	
	/**
	 * Writes one summary block of a double-differential page: a quantile plot of the per-setup
	 * fold-change differences, a scatter of the two pairs' consensus log2FCs for consistent genes,
	 * and the same genes as a tsv and an HTML table, plus a second HTML table for genes whose
	 * difference is at least 1.
	 */
	void writeDoubleDiffOverview(HashMap<String, Vector<Double>> id2fcdiff, Vector<String> alldiff,Vector<String> alldiff_cons,String info,String info_pref,
								 UPair<UPair<String>> cp2cp, PrintWriter pw) {
		String cprefix =dbld2pref(cp2cp);
		pw.printf("<h2>%d genes significants in %s condition pairs in all setups, %d show consistently the same change direction</h2>\n",
				  alldiff.size(), info,alldiff_cons.size());
		/************************************************
		 PLOT1: quantiles of differences across setups */
		if (alldiff.size() == 0)
			return;
		
		PlotCreator pc = new PlotCreator();
		// Each gene becomes its quantile vector of differences; genes are ordered by the third
		// entry of that vector.
		Vector<Vector<Double>> quants = NumUtils.sort(ObjectGetter.map(alldiff, _s-> NumUtils.getNumInfo(id2fcdiff.get(_s)).quantiles), _v-> _v.get(2), false);
		Vector<Integer> r = IteratorUtils.rangev(quants);
		// One line per quantile, with the gene's rank as x, so the lines show how widely a gene's
		// difference varies across setups.
		for (int i =0; i < NumUtils.quantiles.length; i++){
			String n = NumUtils.quantiles_names[i];
			final int IDX =i;
			pc.line(n, r, _i-> _i, _i-> quants.get(_i).get(IDX));
		}
		pc.setLabels("genes", "log2(cp1) - log2(cp2)", "bottomright");
		File of = new File(od,cprefix +"_logdiff.png");
		pc.writeImage(of);
		pw.printf("<table><tr><td><img src='%s'/></td>\n", of.getName());
		
		
		

		/************************************************
		 PLOT2: plot values of cp1 and cp2 with consistent direction and fdr <= 0.05 */
		String cp1 = toCPField(cp2cp.getFirst());
		// These names match the field keys of g2cp2consvals, so the lookups below find the
		// consensus values of each pair.
		String cp2 = toCPField(cp2cp.getSecond());
		Vector<DDGenes> ddgenes = new Vector<>();
		for (String g : alldiff_cons) {
			DDGenes dg = new DDGenes();
			dg.id = g;
			dg.info = ginfos == null ? null : ginfos.get(dg.id);
			// writeOverview builds or reads the combined table before it writes any
			// double-differential page. A pair without a consensus value for the gene reads as
			// FDR 1.0 and log2FC 0.0, as in the table.
			HashMap<String,ConsGVal> cpvals = g2cp2consvals.getOrDefault(dg.id, new HashMap<>());
			// Each pair gives (worst FDR, consensus log2FC) for the gene.
			dg.cp1 = cpvals.getOrDefault(cp1, new ConsGVal()).getConsPvalLogFC();
			dg.cp2 = cpvals.getOrDefault(cp2, new ConsGVal()).getConsPvalLogFC();
			Vector<Double> vals =id2fcdiff.get(dg.id);
			// In a consistent gene all differences share a sign. With the list in ascending order,
			// which the sign test in the caller relies on, this takes the difference nearest zero:
			// [0.8, 1.2, 1.5] gives 0.8 and [-2.0, -1.1, -0.6] gives -0.6.
			dg.fc= vals.get(0) >0?vals.get(0):vals.get(vals.size()-1);
			ddgenes.add(dg);
		}
		
		// Genes whose fold-change difference is at least 1 in absolute value, drawn as a second
		// layer and given their own table.
		Vector<DDGenes> sigdiff = ObjectGetter.filter(ddgenes, _d-> Math.abs(_d.fc)>= 1.0);
		pc.scatter(String.format("bothsig (%d)",ddgenes.size()), ddgenes, _dg-> _dg.cp1.getSecond() , _dg-> _dg.cp2.getSecond());
		if (sigdiff.size() >0)
			pc.scatter(String.format("log fcdiff >= 1.0 (%d)",sigdiff.size()), sigdiff, _dg-> _dg.cp1.getSecond() , _dg-> _dg.cp2.getSecond());
		pc.setLabels(cp1, cp2, "bottomright");
		// The reference lines at offsets 0, +1 and -1 mark where the two consensus log2FCs differ
		// by one, the same cutoff sigdiff uses.
		pc.abline("", null, null, 0, 1);
		pc.abline("", null, null, 1, 1);
		pc.abline("", null, null, -1, 1);
		
		File ofs = new File(od,cprefix +"_logdiffscatter_"+info_pref+".png");
		pc.writeImage(ofs);
		// This method owns its PlotCreator, so it is released before the tables are written.
		pc.destroy();
		pw.printf("<td><img src='%s'/></td></tr></table>\n", ofs.getName());
		DataTable dt = DDGenes.toTable(ddgenes, cp1, cp2);
		File gtof = new File(od,cprefix+"_"+info_pref+"_"+"dgenes.tsv");
		dt.writeCSV(gtof);
		pw.printf("<br><a href='%s'>consistent double differential genes as tsv</a><br>\n", gtof.getName());
		
		// The unfiltered HTML table goes in its own subdirectory, with a name that includes
		// info_pref, so the "both" and "alone" calls do not collide.
		File subd = new File(od,cprefix+"_"+"gt_"+info_pref);
		subd.mkdirs();
		HtmlDataTable hdt = HtmlDataTable.create(dt, ".",true);
		hdt.write(subd, "index.html");
		pw.printf("<br><a href='%s/index.html'>consistent double differential genes as html table</a><br>\n", subd.getName());
		
		if (sigdiff.size() >0) {
			File subdsig = new File(od,cprefix+"_"+"gtsig_"+info_pref);
			subdsig.mkdirs();
			DataTable sdt = DDGenes.toTable(sigdiff, cp1, cp2);
			HtmlDataTable shdt = HtmlDataTable.create(sdt, ".",true);
			shdt.write(subdsig, "index.html");
			pw.printf("<br><a href='%s/index.html'>consistent double differential genes with log2(FC) diff >= 1.0 as html table</a><br>\n", subdsig.getName());
		}
		
		// END OF PLOT2 ****************************************
		
	}
	
	/**
	 * Compares two condition pairs setup by setup. For each setting and each method allowed in
	 * both pairs, it collects, per gene, the log2FC of the first pair minus that of the second. It
	 * then writes two summary blocks and per-setup detail plots.
	 */
	public void writeDoubleDiffOverview(PrintWriter pw, UPair<UPair<String>> cp2cp, boolean force) {
		// The loop walks m1's settings and looks each up in m2, so both pairs are expected to have
		// been run with the same setups.
		HashMap<ReadCountSetting, DiffReadCountInfo> m1 = ObjectGetter.buildReverseMap(getCondPairData(cp2cp.getFirst()), _t-> _t.setting);
		HashMap<ReadCountSetting, DiffReadCountInfo> m2 = ObjectGetter.buildReverseMap(getCondPairData(cp2cp.getSecond()), _t-> _t.setting);
	
		pw.printf("<h2> compare [%s vs %s]  vs [%s vs %s]</h2>\n",
				  cp2cp.getFirst().getFirst(), cp2cp.getFirst().getSecond(),cp2cp.getSecond().getFirst(),cp2cp.getSecond().getSecond());
		// setting the pseudocounts to 0.1
		final double PSEUDO = 0.1;
		// A gene counts as significant here when FDR < 0.05 and |log2FC| >= 0.5.
		final double LOGFC_T = 0.5;
		String cprefix = dbld2pref(cp2cp);
		// Method lists come from the settings in exact orientation only; without settings, all
		// loaded methods are used.
		CondPairConsistenceSettings cs1 = condpair2settings==null?null:condpair2settings.get(cp2cp.getFirst());
		CondPairConsistenceSettings cs2 = condpair2settings==null?null:condpair2settings.get(cp2cp.getSecond());
		// Because this is true, the detail plots below are redrawn on every call, whatever force
		// says or whichever files exist.
		boolean doublediff_force = true;
		/***************************************************
		 * Collect per-setup data
		 */
		HashMap<String, Vector<Double>> id2fcdiff = new HashMap<>();
		HashMap<String, Vector<Double>> id2fcdiff_onesig = new HashMap<>();
		int nsetup = 0;
		// (FDR 1.0, log2FC 0.0) for a method that has no result for a gene; it never passes the
		// significance filter.
		final UPair<Double> DEFDIFF = UPair.createU(1.0, 0.0);
		// Used when a gene has no entry at all in one pair's results, so lookups below do not
		// fail.
		DiffDiffCheck.MultiDiffExpGene DEFMD = new DiffDiffCheck.MultiDiffExpGene();
		for (ReadCountSetting k : m1.keySet()) {
			DiffDiffCheck d1 = m1.get(k).data;
			DiffDiffCheck d2= m2.get(k).data;

			HashMap<String, DiffDiffCheck.MultiDiffExpGene> g1m =d1.getMultiDiffGenes();
			HashMap<String, DiffDiffCheck.MultiDiffExpGene> g2m =d2.getMultiDiffGenes();
			// The settings' method list is used as is, not rechecked per setting; the intersection
			// below keeps only methods both pairs allow.
			Collection<String> d1methods = cs1 == null?d1.method2results.keySet():cs1.diffmethods;
			Collection<String> d2methods = cs2 == null?d2.method2results.keySet():cs2.diffmethods;

			Set<String> consdiff = SetInfo.intersect(ObjectGetter.toSet(d1methods),
													 ObjectGetter.toSet(d2methods));

			
			// Each (setting, method) combination is one setup; nsetup counts them across all
			// settings.
			for (String m : consdiff) {
				ObjectGetter.Filterer<DiffDiffCheck.MultiDiffExpGene> F = md->md.m2pval2fc.getOrDefault(m, DEFDIFF).getFirst() < 0.05 &&
					   Math.abs(md.m2pval2fc.getOrDefault(m, DEFDIFF).getSecond()) >= LOGFC_T;
				Set<String> sig1 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g1m.values(), F, _md-> _md.id));
				Set<String> sig2 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g2m.values(), F, _md-> _md.id));
				// Genes significant in both pairs get one difference per setup in id2fcdiff.
				Vector<String> sigis = ObjectGetter.toVector(SetInfo.intersect(sig1, sig2));
				ObjectGetter.apply(sigis, _s-> MapBuilder.updateV(id2fcdiff, _s,
					 	g1m.get(_s).m2pval2fc.get(m).getSecond() -
					 	g2m.get(_s).m2pval2fc.get(m).getSecond()));
				// Genes significant in at least one pair go to id2fcdiff_onesig; a missing side
				// reads as log2FC 0, so a gene at 1.4 in the first pair and absent from the second
				// adds 1.4 - 0.0 = 1.4.
				Vector<String> osigis = ObjectGetter.toVector(SetInfo.union(sig1, sig2));
				ObjectGetter.apply(osigis, _s-> MapBuilder.updateV(id2fcdiff_onesig, _s,
					 g1m.getOrDefault(_s, DEFMD).m2pval2fc.getOrDefault(m, DEFDIFF).getSecond() -
					 g2m.getOrDefault(_s, DEFMD).m2pval2fc.getOrDefault(m, DEFDIFF).getSecond()));
				nsetup++;
			}
		}
		// Total number of setups. For example, 2 settings with 3 shared methods each gives NT = 6,
		// and a gene needs 6 differences to be evaluated.
		int NT = nsetup;
		// sort the per-setup differences of each gene
		ObjectGetter.apply(id2fcdiff.values(), _v-> NumUtils.sort(_v, _d->_d, false));
		ObjectGetter.apply(id2fcdiff_onesig.values(), _v-> NumUtils.sort(_v, _d->_d, false));
		// only these keys are evaluatable:
		Vector<String> alldiff = ObjectGetter.filter(id2fcdiff.keySet(), _s-> id2fcdiff.get(_s).size() == NT);
		// Consistent means every difference has the same sign. With NT = 3, [-0.4, 0.2, 0.9]
		// passes neither test, while [0.1, 0.3, 0.9] passes the first.
		Vector<String> alldiff_cons = ObjectGetter.filter(alldiff, _s-> id2fcdiff.get(_s).get(0) >0 || id2fcdiff.get(_s).get(NT-1) < 0.0);

		Vector<String> alldiff_os = ObjectGetter.filter(id2fcdiff_onesig.keySet(), _s-> id2fcdiff_onesig.get(_s).size() == NT);
		Vector<String> alldiff_cons_os = ObjectGetter.filter(alldiff_os, _s-> id2fcdiff_onesig.get(_s).get(0) >0 || id2fcdiff_onesig.get(_s).get(NT-1) < 0.0);
		
		// The first block uses genes significant in both pairs and the second uses genes
		// significant in either pair; info_pref keeps their scatter and table files apart.
		writeDoubleDiffOverview(id2fcdiff, alldiff, alldiff_cons, " both ", "both", cp2cp, pw);
		writeDoubleDiffOverview(id2fcdiff_onesig, alldiff_os, alldiff_cons_os, " at least one ", "alone", cp2cp, pw);

		pw.printf("<br><hr><br><h2> Detail pairwise comparisons </h2><br>\n");
		// One PlotCreator is reused for all detail plots of all setups and released after the
		// loop.
		PlotCreator pc = new PlotCreator();
		for (ReadCountSetting k : m1.keySet()) {
			// next 2 setups are collected;
			pw.printf("<h3>mapper: %s count: %s:%s ds: %s</h3>", k.mapper, k.counter, k.ctype, k.dstype);
				System.out.printf("NEXT CHECK: %s\n",k);
				System.out.flush();
			DiffDiffCheck d1 = m1.get(k).data;
			DiffDiffCheck d2= m2.get(k).data;

			HashMap<String, DiffDiffCheck.MultiDiffExpGene> g1m =d1.getMultiDiffGenes();
			HashMap<String, DiffDiffCheck.MultiDiffExpGene> g2m =d2.getMultiDiffGenes();
			// Detail plot names combine the double-comparison prefix with the setting's four
			// fields and the method.
			String pprefix = String.format("%s_%s_%s_%s_%s",cprefix, k.mapper,k.counter,k.ctype ,k.dstype);
			final UPair<Double> DEF = UPair.createU(1.0, 0.0);
			
			Collection<String> d1methods = cs1 == null?d1.method2results.keySet():cs1.diffmethods;
			Collection<String> d2methods = cs2 == null?d2.method2results.keySet():cs2.diffmethods;

			Set<String> consdiff = SetInfo.intersect(ObjectGetter.toSet(d1methods),
					 ObjectGetter.toSet(d2methods));
			for (String m : consdiff) {
				// we have FDR and LOG_FC change
				ObjectGetter.Filterer<DiffDiffCheck.MultiDiffExpGene> F = md->md.m2pval2fc.getOrDefault(m, DEF).getFirst() < 0.05 &&
						   Math.abs(md.m2pval2fc.getOrDefault(m, DEF).getSecond()) >= LOGFC_T;
				pw.printf("<h3>DE-method: %s</h3>\n",m);
				Set<String> sig1 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g1m.values(), F, _md-> _md.id));
				Set<String> sig2 = ObjectGetter.toSet(ObjectGetter.filter_and_map(g2m.values(), F, _md-> _md.id));
			
				Vector<String> sigunion = ObjectGetter.toVector(SetInfo.union(sig1, sig2));
				Vector<String> sigis = ObjectGetter.toVector(SetInfo.intersect(sig1, sig2));
				
				// Returns the nonzero-mean counts of both conditions in one pair, with PSEUDO when
				// a mean is missing, and (0,0) when the gene is absent from that pair.
				BiFunction<String, HashMap<String, DiffDiffCheck.MultiDiffExpGene> ,UPair<Double>> pgetter = (_g,gm)-> {
					DiffDiffCheck.MultiDiffExpGene mde = gm.get(_g);
					if (mde == null)
						return UPair.createU(0.0,0.0);
					
					return UPair.createU(getMWoZeroPseudo(mde.mes,true,PSEUDO), getMWoZeroPseudo(mde.mes,false,PSEUDO));
				};
				// Returns the gene's log2FC for method m, or 0.0 when the gene or the method
				// result is missing.
				BiFunction<String, HashMap<String, DiffDiffCheck.MultiDiffExpGene> ,Double> FCGETTER = (_g,gm)-> {
					DiffDiffCheck.MultiDiffExpGene mde = gm.get(_g);
					if (mde == null)
						return 0.0;
					return mde.m2pval2fc.getOrDefault(m, DEF).getSecond();
				};
				// Signal of every gene significant in either pair, taken from each pair in turn;
				// c1is and c2is repeat this for genes significant in both.
				Vector<UPair<Double>> c1 = ObjectGetter.map(sigunion,_g-> pgetter.apply(_g, g1m));
				Vector<UPair<Double>> c2 = ObjectGetter.map(sigunion,_g-> pgetter.apply(_g, g2m));
				Vector<UPair<Double>> c1is = ObjectGetter.map(sigis,_g-> pgetter.apply(_g, g1m));
				Vector<UPair<Double>> c2is = ObjectGetter.map(sigis,_g-> pgetter.apply(_g, g2m));
				File of = new File(od,pprefix+"_" +m+"_signal_DDiff.png");
				System.out.printf("got c1: %d nulls: %d c2: %d nulls: %d\n",c1.size(), ObjectGetter.filteredSize(c1, _p-> _p==null), c2.size(), ObjectGetter.filteredSize(c2, _p-> _p==null));
				// Always true while doublediff_force is true; otherwise the plot is skipped when
				// the file exists and force is not set.
				if (doublediff_force || force || !of.exists()) {
					pc.scatter(String.format("cp1 (%d signif)", sig1.size()), c1, _p->_p.getFirst(), _p-> _p.getSecond()).setColor(Color.LIGHT_GRAY);
					pc.scatter(String.format("cp2 (%d signif)", sig2.size()), c2, _p->_p.getFirst(), _p-> _p.getSecond()).setColor(Color.GRAY);
					pc.scatter(String.format("cp1 signif in both(%d)", sigis.size()), c1is, _p->_p.getFirst(), _p-> _p.getSecond()).setColor(Color.RED);
					pc.scatter(String.format("cp2 signif in both(%d)", sigis.size()), c2is, _p->_p.getFirst(), _p-> _p.getSecond()).setColor(Color.GREEN);
					pc.abline("", null, null, 0, 1);
					pc.abline("", null, null, 1, 1);
					pc.abline("", null, null, -1, 1);
					// Both axes are logarithmic; genes absent from a pair are drawn at (0,0).
					pc.setLog(true, true);
					pc.setTitle("%s vs %s VS\n%s vs %s\ngenes differential (FDR <= 0.05, abs(log2fc) >= %2.2f)\nin either of the comparisons ",
							cp2cp.getFirst().getFirst(), cp2cp.getFirst().getSecond(),cp2cp.getSecond().getFirst(),cp2cp.getSecond().getSecond(),LOGFC_T);
					pc.setLabels("cond1 counts", "cond2 counts", "top");
					pc.writeImage(of);
				}
	
				File offc = new File(od,pprefix+"_" +m+"_signal_DDiff_fccomp.png");
				if (doublediff_force || force || !offc.exists()) {
					// Log2FC of each gene in the first and second pair; the darker layer marks
					// genes significant in both.
					HashMap<String, UPair<Double>> g2fcp = ObjectGetter.buildMap(sigunion, _s-> UPair.createU(FCGETTER.apply(_s, g1m), FCGETTER.apply(_s, g2m)));
					pc.scatter(String.format("signif in either (%d)", sigunion.size()),sigunion, _s-> g2fcp.get(_s).getFirst(),_s-> g2fcp.get(_s).getSecond()).setColor(Color.LIGHT_GRAY);
					pc.scatter(String.format("signif in both (%d)", sigis.size()),sigis, _s-> g2fcp.get(_s).getFirst(),_s-> g2fcp.get(_s).getSecond()).setColor(Color.BLACK);

					pc.abline("", null, null, 0, 1);
					pc.abline("", null, null, 1, 1);
					pc.abline("", null, null, -1, 1);
					pc.setTitle("%s vs %s VS\n%s vs %s\ngenes differential (FDR <= 0.05, abs(log2fc) >= %2.2f)\nin either of the comparisons ",
							cp2cp.getFirst().getFirst(), cp2cp.getFirst().getSecond(),cp2cp.getSecond().getFirst(),cp2cp.getSecond().getSecond(),LOGFC_T);
					pc.setLabels("cp1 log2FC", "cp2 log2FC", "top");
					pc.writeImage(offc);
				}
				// The signal plot and the fold-change plot of one method are placed side by side
				// in one table row.
				pw.printf("<table><tr><td>");
				pw.printf("<img src='%s'>\n", of.getName());
				pw.printf("</td><td>");
				pw.printf("<img src='%s'>\n", offc.getName());

				pw.printf("</td></tr></table>\n");
				pw.printf("<br>");
				pw.flush();
			}
		}
		pc.destroy();
		pw.flush();
	}
	

	/**
	 * Turns one pair's gene-to-value map into entries of the nested gene map, stored under field
	 * fn.
	 */
	void update(HashMap<String, HashMap<String, ConsGVal>> g2cp2consvals, String fn, HashMap<String, ConsGVal> m) {
		for (Map.Entry<String, ConsGVal> e : m.entrySet())
			MapBuilder.updateM(g2cp2consvals, e.getKey(), fn, e.getValue());
	}	

	
	
	/**
	 * write mapper and count consistency information
	 */
	public void checkMapperConsistency(File od) {
		// Writes one line per condition pair, listing its mappers, counters, count types,
		// downsampling types and allowed methods, comma-joined under the header below.
		File template = new File(od, "condpair.template");
		PrintWriter tpw = FileUtils.getWriter(template);
		tpw.printf("cond1\tcond2\tmapper\tcounter\tcounttype\tdstype\tdiffmethods\n");
		PlotCreator pc  =new PlotCreator();
		// HTML report with correlations, heatmaps and significance bar plots for every condition
		// pair.
		PrintWriter hpw = FileUtils.getWriter(od,"usability.html");
		// Result tuples are (gene id, FDR, log2FC); this returns the ids that pass both
		// significance cutoffs.
		Function<Collection<Tuple3<String, Double,Double>>, Set<String>>  diffres2signif =
				_c-> ObjectGetter.mapToSet(ObjectGetter.filter(_c, _t-> _t.get1() <= FDR_CUTOFF && Math.abs(_t.get2()) >= DIFF_FC_CUTOFF), _t-> _t.get0());
		// Returns 0.0 when the gene has no result, or when its FDR is above FDR_UPPER_CUT, so
		// missing or weak results pull the correlation toward zero.
		BiFunction<HashMap<String, Tuple3<String, Double, Double>>,String,Double> diff2fc = (_d,_g)-> {
			Tuple3<String, Double, Double> t1 = _d.get(_g);
			return  t1 == null|| t1.get1() > FDR_UPPER_CUT ?0.0:t1.get2();
		};
		
		// Both lists are reused across condition pairs and cleared at the start of each one.
		Vector<Tuple3< UPair<DiffReadCountInfo> ,UPair<String> , Double>>  correlations = new Vector<>();
		Vector<Tuple3< UPair<DiffReadCountInfo> ,UPair<String> , Double>>  correlations_is = new Vector<>();
		
		for (UPair<String> cp : condpairs) {	
			correlations.clear(); correlations_is.clear();
			hpw.printf("<h2>%s</h2>\n", cp);
			Vector<DiffReadCountInfo> cpdata = getCondPairData(cp);
			// Falls back to the swapped pair when no settings exist for this orientation.
			CondPairConsistenceSettings cpc = condpair2settings==null?null:(condpair2settings.getOrDefault(cp,condpair2settings.get(UPair.swapU(cp))));
			HashSet<String> alldiffmethods= new HashSet<>();
			ObjectGetter.apply(cpdata, _m-> alldiffmethods.addAll(_m.data.method2results.keySet()));
			// remove not allowed diffmethods
			HashSet<String> diffmethods= cpc==null?alldiffmethods:new HashSet<>();
			if (cpc != null) {
				for (DiffReadCountInfo rdri : cpdata) {
					for (String m : rdri.data.method2results.keySet()) {
						StringBuffer errbuff = new StringBuffer();
						if (cpc.isValid(rdri.setting, m,errbuff) == false) {
							log.info("%s, %s is invalid for %s",rdri.setting,m,errbuff.toString());
							continue;
						}
						diffmethods.add(m);
					}
				}
			}
			log.info("got %d data for %s:\n%s\ncpc: %s diffmethods: %s (condpair2settings: %s)",cpdata.size(),cp,cpdata,cpc,diffmethods,condpair2settings);
			
			// Every valid (setup, method) combination; each pair of combinations from getPairs is
			// compared below.
			Vector<Pair<DiffReadCountInfo, String>> methods = new Vector<>();
			ObjectGetter.apply(cpdata, _c-> ObjectGetter.apply(_c.data.method2results.keySet(), _m->  {
				StringBuffer sb = new StringBuffer(); 
				if (cpc != null && cpc.isValid(_c.setting,_m, sb)==false)
					return;
				methods.add(Pair.create(_c, _m));
			}));
			for (UPair<Pair<DiffReadCountInfo, String>> mup : ObjectGetter.getPairs(methods, true)) {
				String m1 = mup.getFirst().getSecond();
				String m2 = mup.getSecond().getSecond();
				UPair<DiffReadCountInfo> up = UPair.createU(mup.getFirst().getFirst(), mup.getSecond().getFirst());
				HashMap<String, Tuple3<String, Double, Double>> d1 = up.getFirst().data.method2results.get(m1);
				HashMap<String, Tuple3<String, Double, Double>> d2 = up.getSecond().data.method2results.get(m2);
				// The correlation runs over genes significant in either combination, with each
				// side's fold change from diff2fc.
				Set<String> cons = SetInfo.union(diffres2signif.apply(d1.values()),diffres2signif.apply(d2.values()));
				Vector<UPair<Double>> fcpairs = ObjectGetter.map(cons, 
						_g -> UPair.createU(diff2fc.apply(d1,_g), diff2fc.apply(d2, _g)));
				double corr = NumUtils.corr(fcpairs, 4, false);
				double fixed_corr= corr;
				boolean valid = true;
				// A NaN or infinite correlation is reported in the HTML and the log and then
				// recorded as 0.
				if (Double.isNaN(corr) || Double.isInfinite(corr)) {
					String err = String.format("comparison: %s:%s %s:%s resulated in NA/Inf(%s) correlation of %d numbers",up.getFirst(), m1, up.getSecond(),m2,corr,fcpairs.size());
					hpw.printf("<br><pre>%s</pre><br>\n",err);
					log.warn(err);
					fixed_corr = 0;
					valid = false;
				}
				
				// Same correlation, restricted to genes significant in both combinations; NaN or
				// infinite results also become 0.
				Set<String> cons_is = SetInfo.intersect(diffres2signif.apply(d1.values()),diffres2signif.apply(d2.values()));
				Vector<UPair<Double>> fcpairs_is = ObjectGetter.map(cons_is, 
						_g -> UPair.createU(diff2fc.apply(d1,_g), diff2fc.apply(d2, _g)));
				double corr_is = NumUtils.corr(fcpairs_is, 4, false);
				double fix_corr_is =  Double.isNaN(corr_is) || Double.isInfinite(corr_is) ?0:corr_is;
				// Comparisons whose intersection correlation is below 0.5 are logged with both
				// correlations and their gene counts.
				if (fix_corr_is < 0.5)
					log.warn("%s:%s vs %s:%s corr: %.2f(%d) is corr: %.2f (%d)\n",up.getFirst(), m1, up.getSecond(),m2,fixed_corr,fcpairs.size(),fix_corr_is,fcpairs_is.size());
				correlations_is.add(Tuple3.create(up,UPair.createU(m1,m2), fix_corr_is));
					
				correlations.add(Tuple3.create(up,UPair.createU(m1,m2), fixed_corr));
				
			}
			
			if (correlations.size() >0) {
				// Entries are ordered by correlation before the summary and the first ten are
				// printed.
				NumUtils.sort(correlations, _c-> _c.get2(), false);
				log.info("correlations: %s", NumUtils.getNumInfo(correlations, _c-> _c.get2()).getInfoWithQ());
				// Leaves out comparisons where either method is named "a2a"; the result is only
				// logged.
				Vector<Tuple3<UPair<DiffReadCountInfo>,UPair<String>,Double>> noa2acorrelations =
						ObjectGetter.filter(correlations, _c-> _c.get1().getFirst().equals("a2a") == false && _c.get1().getSecond().equals("a2a") == false);
				if (noa2acorrelations.size() >0) {
					log.info("correlations noa2a: %s", NumUtils.getNumInfo(noa2acorrelations, _c-> _c.get2()).getInfoWithQ());
				}
				hpw.printf("\n<pre>correlations: %s </pre>\n",
					NumUtils.getNumInfo(correlations, _c-> _c.get2()).getInfoWithQ());
				BufferPrintWriter bpw = new BufferPrintWriter();
				for (int i = 0; i < correlations.size() && i < 10; i++) {
					bpw.printf("\t%d: %s:%s vs %s:%s %.3f\n",i+1,
							correlations.get(i).get0().getFirst().setting,correlations.get(i).get1().getFirst(),
							correlations.get(i).get0().getSecond().setting,correlations.get(i).get1().getSecond(),
								correlations.get(i).get2());
				}
				String info = bpw.getBuffer();
				log.info(info);
				hpw.printf("\n<pre>%s</pre>\n",info);
			}
			
			
			// Four-letter heatmap label made of the first letters of mapper, count type,
			// downsampling type and method. Combinations sharing all four letters fall on the same
			// heatmap cell.
			BiFunction<DiffReadCountInfo, String, String> setting2short=(_d,_m)-> String.format("%c%c%c%c",_d.setting.mapper.charAt(0),
					(""+_d.setting.ctype).charAt(0),(""+_d.setting.dstype).charAt(0),_m.charAt(0));
			// hi = 0 draws the union correlations and hi = 1 the intersection correlations.
			for (int hi =0; hi < 2; hi++) {
				HeatMapBuilder<Double> hm = getHeatMapBuilder(0.0);
				hpw.printf("<h3>colleration on fc-s on %s set fdr: < %g |log2fc| >= %.2f reject fdr: > %g</h2>\n",hi==0?"union":"intersection", FDR_CUTOFF,DIFF_FC_CUTOFF,FDR_UPPER_CUT);
				Vector<Tuple3< UPair<DiffReadCountInfo> ,UPair<String> , Double>> src = hi==0?correlations:correlations_is;
				if (src == null || src.size() == 0)
					continue;
				HashSet<String> names = new HashSet<>();
				for (Tuple3< UPair<DiffReadCountInfo> ,UPair<String> , Double> t : src) {
					String n1 = setting2short.apply(t.get0().getFirst(),t.get1().getFirst());
					String n2 = setting2short.apply(t.get0().getSecond(),t.get1().getSecond());
					names.add(n1);
					names.add(n2);
					
					hm.addValue(n1, n2, t.get2(), true);
				}
				// The diagonal is set to 1.0 for every label.
				ObjectGetter.apply(names, _n-> hm.addValue(_n, _n, 1.0, true));
				File of = new File(od,String.format("%s_%s_hm_%d.png", cp.getFirst(),cp.getSecond(),hi));
				ImageUtils.saveImage(hm.getImage(), of);
				hpw.printf("<br><img src='%s'>\n", of.getName());
			}
			
			// Distinct (counter, count type, downsampling type) combinations, crossed below with
			// every mapper and method.
			HashSet<Tuple3<COUNTER, CountType, DSTYPE>> ctypes =
					ObjectGetter.mapToSet(cpdata, _t-> Tuple3.create(_t.setting.counter, _t.setting.ctype, _t.setting.dstype));
			Vector<String> mappers = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, _t-> _t.setting.mapper),true);
			Vector<String> diffmethodsv = ObjectGetter.toSortedVector(diffmethods,true);
			// Template columns follow the header: both conditions, then sorted, comma-joined
			// values of each setting field, then the methods.
			tpw.printf("%s\t%s\t%s\t%s\t%s\t%s\t%s\n",cp.getFirst(),cp.getSecond(),
						StringUtils.joinObjects(",", mappers),
						StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, _t-> _t.setting.counter),true)),
						StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, _t-> _t.setting.ctype),true),_p-> ""+_p),
						StringUtils.joinObjects(",", ObjectGetter.toSortedVector(ObjectGetter.mapToSet(cpdata, _t-> _t.setting.dstype),true),_p-> ""+_p),
						StringUtils.join(",", diffmethodsv));
			
			pc.setWidth(800);
			pc.reset();
			// One bar per mapper/method group and count combination, with each setup's number of
			// significant genes.
			BarPlotBuilder<Integer> bpb = pc.barplot("", 1);
			Vector<Integer> data = new Vector<>();
			File table = new File(od,String.format("%s_%s_numsigs.tsv", cp.getFirst(),cp.getSecond()));
			PrintWriter _pw = FileUtils.getWriter(table);
			_pw.printf("mapper\tdiffmethod\tcounter\tcounttype\tdstype\tnum_sig\n");
			for (String m : mappers) {
				for (String dm : diffmethodsv) {
					for (Tuple3<COUNTER, CountType, DSTYPE> p: ctypes) {
						ReadCountSetting rcs =  new ReadCountSetting(m,p.get0(),p.get1(),p.get2());
						// No matching setup, or a setup lacking the method, counts as 0
						// significant genes.
						DiffReadCountInfo t =  ObjectGetter.filterOne(cpdata, _d-> _d.setting.equals(rcs));
						StringBuffer invalideBuffer = new StringBuffer();
						if (cpc != null && cpc.isValid(rcs, dm,invalideBuffer) == false) {
							log.info("invalidate %s with %s : %s",rcs,dm,invalideBuffer.toString());
							continue;
						}
						// This count uses |log2FC| > DIFF_FC_CUTOFF, strictly, while
						// diffres2signif uses >=, so a gene at exactly 0.5 counts for the
						// correlations but not for the bars.
						int nsig =  t==null || t.data.method2results.get(dm) == null?0:
							ObjectGetter.filteredSize(t.data.method2results.get(dm).values(), _t-> _t.get1() <= FDR_CUTOFF && Math.abs(_t.get2()) > DIFF_FC_CUTOFF);
						_pw.printf("%s\t%s\t%s\t%s\t%s\t%d\n",m, dm, p.getFirst(), p.getSecond(), p.get2(), nsig);
						bpb.add(m+","+dm, ""+p, nsig);
						data.add(nsig);
					}
				}
			}
			_pw.close();
			// Fails when every combination was rejected by the settings, since no bar could be
			// drawn.
			if (data.size() == 0)
				throw new FRuntimeException("no valid setups left!");
			int max = NumUtils.max(data);
			bpb.compile("topright");
			// The y-axis reaches four times the highest count: a maximum of 250 significant genes
			// gives a limit of 1000.
			pc.setLimits(null, null, 0.0,4.0*max);
			File _of = new File(od,String.format("%s_%s_diffcheck.png", cp.getFirst(),cp.getSecond()));
			pc.writeImage(_of);
			hpw.printf("<img src='%s'/><br>\n",_of.getName());
			hpw.printf("<br><a href='%s'>tsv</a><br>",table.getName());
		}
		pc.destroy();
		tpw.close();
		hpw.close();
	}
	
	/**
	 * Field name of a condition pair: ("A","B") gives "A_vs_B", the column prefix in
	 * combined_full.tsv.
	 */
	public static String toCPField(UPair<String> cp) {
		return String.format("%s_vs_%s", cp.getFirst(),cp.getSecond());
	}
	
	
	/**
	 * * calculate and write full consistency table
	 * if we have rawdata contains sample condition pair information then we
	 * will write full data for all samples according to the mappers from condpairs2settings
	 * @param of output table
	 */
	public void createConsistencyFullDataTable(File of) {
		// Pairs run through ThreadUtils.runLambdas and may finish in any order, so the order of
		// column names here follows completion, not condpairs.
		Vector<String> fields = new Vector<>();
		ThreadUtils.runLambdas(condpairs,cp->{
			
			long t1 = System.currentTimeMillis();
			log.info("start processing %s",cp);
			Vector<DiffReadCountInfo> cpdata = getCondPairData(cp);
			long t2 = System.currentTimeMillis();
			log.info("fetching infos for %s took: %2.2f sec",cp,(t2-t1)/1000.0);
			// With settings, each pair gets only its full field, with no intron-free variant.
			if (condpair2settings != null) {
				// we have settings for this one
				String fieldname = toCPField(cp);
				fields.add(fieldname);

				log.info("GOT settings for %s: %s",cp,condpair2settings.get(cp));
				HashMap<String, ConsGVal> mm= null;
				try{
					// Any failure while building the consensus map ends the process with exit code
					// -1.
					mm = getConsistentChangeMap(cp,cpdata);
				} catch (Exception e) {
					e.printStackTrace();
					System.exit(-1);
				}
				synchronized (g2cp2consvals) {
					update(g2cp2consvals,fieldname, mm);				
				}
				return;
			}
			// Without settings, the pair gets a field from all setups, plus a ".nointron" field
			// when some setups count introns.
			String fieldname = toCPField(cp);
			fields.add(fieldname);
			HashMap<String, ConsGVal> m1 = getConsistentChangeMap(cp,cpdata);
			long t3 = System.currentTimeMillis();
			log.info("calc consistent change for %s took: %2.2f sec",cp,(t3-t2)/1000.0);
			synchronized (g2cp2consvals) {
				update(g2cp2consvals,fieldname, m1);				
			}
			
			Vector<DiffReadCountInfo> nointron =ObjectGetter.filter(cpdata, _t-> _t.setting.ctype != CountType.INTRON);
			// When no setup counts introns, the intron-free field would repeat the full one, so it
			// is not added.
			if (nointron.size() == cpdata.size()) {
				log.info("no introns for %s, skipping...",cp);
				return;
			}
			String fieldname_nointron = String.format("%s_vs_%s.nointron", cp.getFirst(),cp.getSecond());
			fields.add(fieldname_nointron);
			HashMap<String, ConsGVal> m2 = getConsistentChangeMap(cp,nointron);
			synchronized (g2cp2consvals) {
				update(g2cp2consvals,fieldname_nointron, m2);				
			}
		},10,100,true,-1,null);
		
		log.info("got infos for %d genes\n",g2cp2consvals.size());
		// Table rows are gene ids; symbol and description fall back to the id and to an empty
		// string when no gene info exists.
		HeaderGetterManager<String> hgm = DataTable.buildHeader("id", _s->_s);
		hgm.add("symbol", _g->{
			if (ginfos == null)
				return _g;
			GeneInfo gi = ginfos.get(_g);
			return gi==null?_g:gi.getSymbol();
		});
		
		hgm.add("desc", _g->{
			if (ginfos == null)
				return "";
			GeneInfo gi = ginfos.get(_g);
			return gi==null?"":gi.description;
		});
		// The entry keyed "TOTAL" is removed, so it never becomes a table row.
		g2cp2consvals.remove("TOTAL");
		if (gginfos != null) {
			Vector<String> missing = ObjectGetter.filter(g2cp2consvals.keySet(), _g-> gginfos.get(_g) == null );
			if (missing.size() > 0) {
				// The 1 in the denominator avoids division by zero. For example, 30 missing ids
				// out of 1000 gives 30/1001 ≈ 0.03, so those rows are dropped with a warning; 60
				// gives ≈ 0.06 and stops the run.
				double misp = (double)missing.size()/(1+g2cp2consvals.size())   ;
				if (misp < 0.05) {
					System.err.printf("got %d/%d missing gene ids first 10 : %s",
							missing.size(),g2cp2consvals.size(), VectorUtils.slice(missing, 0, 10));
					ObjectGetter.apply(missing, _s-> g2cp2consvals.remove(_s));
				} else
					throw new FRuntimeException("got %d/%d missing gene ids first 10 : %s",
							missing.size(),g2cp2consvals.size(), VectorUtils.slice(missing, 0, 10));
			}
			// After the missing ids are removed, every row has region info, so these columns can
			// read gginfos directly.
			hgm.add("biotype", _g-> gginfos.get(_g).biotype);
			hgm.add("num_transcripts", _g-> gginfos.get(_g).isoforms.size());
			hgm.add("num_coding_transcripts", _g-> gginfos.get(_g).coding2iso.size());
			hgm.add("num_introns", _g-> gginfos.get(_g).getIntrons().size());
		}
		// With raw counts loaded, each condition gets min and max count columns per count type and
		// per READ/FRAGMENT downsampling type.
		if (rawdata.size() > 0) {
			HashSet<String> conds = ObjectGetter.mapToSet(condpairs, _c->_c.getFirst());
			conds.addAll(ObjectGetter.mapToSet(condpairs, _c->_c.getSecond()));
			for (String c : ObjectGetter.toSortedVector(conds,true)) {
				// With settings, the mappers are the union of the mapper lists of every settings
				// entry whose pair includes condition c; without settings, every known mapper is
				// used.
				final Vector<String> mapper2use = condpair2settings==null?mappers:
					(ObjectGetter.toSortedVector(SetInfo.union(ObjectGetter.filter_and_map(condpair2settings.keySet(),
														 _up-> _up.getFirst().equals(c) || _up.getSecond().equals(c),
														 _up-> condpair2settings.get(_up).mapper)),true));
				
				
				
				// Every condition that appears in a pair must have raw counts, or the table is not
				// written.
				ExperimentalInfo ei = rawdata.get(c);
				if (ei == null)
					throw new FRuntimeException("missing condition: %s from rawdata", c);
				
				Vector<String> samples = ei.cond2repl.get(c);
				log.info("COUNT GETTING cond: %s samples: %s mappers: %s ", c,samples,mapper2use);
				for (CountType ct : CountType.values()) {
					for (DSTYPE ds : ObjectGetter.toVector(new DSTYPE[] {
							DownSampleType.DSTYPE.READ , DSTYPE.FRAGMENT
					})) {
						for (Boolean b : ObjectGetter.toVector(new Boolean[] {false, true})) {
							boolean get_max = b;
							Function<Vector<Double>, Double> aggr = get_max?_v-> NumUtils.max(_v):_v->NumUtils.min(_v);
							// Column names look like "ctrl.INTRON.READ.maxcount", so each
							// condition adds four columns per count type.
							String suffix = "."+ct+"."+ds+(get_max?".maxcount" : ".mincount");
							hgm.add(c+suffix, _g->{
								GeneCountInfo gci = ei.id2count.get(_g);
								if (gci == null)
									return 0.0;
								Vector<Double> values = new Vector<>();
								// Collects the counts of every mapper and replicate of the
								// condition, then reduces them with the min or the max; a gene
								// without counts gives 0.0.
								ObjectGetter.apply(mapper2use, _m-> ObjectGetter.map(samples, _s->values.add(gci.getSampleCount(_s).getCount(_m,ct,ds))));
								return aggr.apply(values);
							});
						}
					}
				}
				
				
					
			}
		}
		// A gene with no value for a field shows worst FDR 1.0 and log2FC 0.0.
		ConsGVal DEF = new ConsGVal();
		for (String f : fields) {
			hgm.add(f+".worst_fdr", _g-> g2cp2consvals.get(_g).getOrDefault(f, DEF).maxp);
			hgm.add(f+".log2fc", _g -> g2cp2consvals.get(_g).getOrDefault(f, DEF).consfc);
		}

		DataTable dt = DataTable.buildTable(g2cp2consvals.keySet(),hgm);
		dt.writeCSV(of);		
	}
	
	/**
	 * Without settings, writes one section for all count types and one without intron counts; with
	 * settings, writes one section for the selected setups.
	 */
	public void writeCondPairOverview(PrintWriter pw, UPair<String> condpair, boolean force) {
	
		Vector<DiffReadCountInfo> cp = getCondPairData(condpair);
		System.out.printf("%s got %d data\n",condpair,cp.size());
		Vector<DiffReadCountInfo> nointron = ObjectGetter.filter(cp, _t-> _t.setting.ctype != CountType.INTRON);
		if (this.condpair2settings == null) {
			writeConsistency(pw,condpair,cp,"gene,transcriptome,intron",force);
			writeConsistency(pw,condpair,nointron,"gene,transcriptome",force);
		} else
			writeConsistency(pw,condpair,cp,"manually selected settings",force);

	}
	
	/**
	 * Builds one consensus value per gene from all setups of a condition pair. nall adds up the
	 * allowed methods each setup holds, and a gene is kept only if it has exactly that many entries.
	 * So with 3 setups and 2 methods each, a gene needs all 6 method results or it is dropped.
	 */
	HashMap<String,ConsGVal> getConsistentChangeMap(UPair<String> condpair, Vector<DiffReadCountInfo> data) {
		// Gene id to all (setting, method, (FDR, log2FC)) entries gathered across setups.
		HashMap<String, ConsGeneInfo> g2info = new HashMap<>();
		
	
		int nall = 0;
		log.info("start get consistent result for %s from %d data",condpair,data.size());
		// Settings are looked up only in the requested orientation.
		CondPairConsistenceSettings settings = condpair2settings==null?null:condpair2settings.get(condpair);
		for (DiffReadCountInfo t : data) {

			// get allowed de-methods
			
			Set<String> diffmethods = settings==null?t.data.method2results.keySet():
				SetInfo.intersect(t.data.method2results.keySet(), settings.diffmethods);
			log.trace("%s :: %s got settings: %s diffmethods: %s",condpair,t,settings,diffmethods);
			// nall is the number of entries a gene must reach to count as covered by every setup.
			nall += diffmethods.size();
			for (MultiDiffExpGene mdeg : t.data.getMultiDiffGenes(false).values()) {
				ConsGeneInfo cgi = g2info.get(mdeg.id);
				if (cgi==null) {
					g2info.put(mdeg.id, cgi = new ConsGeneInfo(mdeg.id));
				}
				// Only results of allowed methods become entries, so the count matches what nall
				// expects.
				for (Map.Entry<String, UPair<Double>> e : ObjectGetter.filter(mdeg.m2pval2fc.entrySet(), _e-> diffmethods.contains(_e.getKey())))
					cgi.genedata.add(Tuple3.create(t.setting, e.getKey(), e.getValue()));
			}
		}
		final int ALL = nall;
		// For example, a gene missing from one setup of three, each with 2 methods, has 4 entries
		// instead of 6 and gets no consensus value.
		Vector<ConsGeneInfo> cgiv = ObjectGetter.filter(g2info.values(), cg->cg.genedata.size() == ALL);
		log.info("collected all (%d) genedata for %s: %d cons: %d",ALL,condpair,g2info.size(),cgiv.size());
		HashMap<String, ConsGVal> g2consv = new HashMap<>();
		// Kept false, so the per-gene debug output below is not printed.
		boolean DOGENECHECK = false;
		for (ConsGeneInfo cgi : cgiv) {
			ConsGVal cg = cgi.toConsGVal();
			if (DOGENECHECK) {
				System.out.printf("GENECHECK %s %s\n",cgi.gene,condpair);
				for (Tuple3<ReadCountSetting, String, UPair<Double>> t : cgi.genedata)
					System.out.printf("\t%s\n",t);
				System.out.printf("pval: %g, %g fc: %2.4f %2.4f\n",cg.minp,cg.maxp,cg.minfc,cg.maxfc);
				System.out.printf("\n\n");
			}
			g2consv.put(cgi.gene, cg);
		}
		return g2consv;
	}
	
	/**
	 * Per condition pair, lists each usable setup with its data and its method set; setups without
	 * methods are left out, and a pair with no usable setup gets no key.
	 */
	HashMap<UPair<String>,Vector<Tuple3<ReadCountSetting, DiffDiffCheck,HashSet<String>>>> getCp2DiffDataToUse() {
		HashMap<UPair<String>,Vector<Tuple3<ReadCountSetting, DiffDiffCheck ,HashSet<String>>>> rv = new HashMap<>();
		for (UPair<String> condpair : this.condpairs) {
			Vector<DiffReadCountInfo> data = getCondPairData(condpair);
			CondPairConsistenceSettings settings = condpair2settings==null?null:condpair2settings.get(condpair);
			for (DiffReadCountInfo t : data) {

				// With settings, methods come from the getDiffMethods2Use overload that takes
				// mapper, count type and downsampling type.
				HashSet<String> diffmethods = ObjectGetter.toSet(
						settings==null?ObjectGetter.toVector(t.data.method2results.keySet()):
						settings.getDiffMethods2Use(t.setting.mapper, t.setting.ctype, t.setting.dstype, t.data));
				if (diffmethods.size() == 0)
					continue;
				MapBuilder.updateV(rv, condpair, Tuple3.create(t.setting, t.data, diffmethods));
			}
		}
		return rv;
	}
	
	void writeConsistency(PrintWriter pw, UPair<String> condpair, Vector<DiffReadCountInfo> data,String label, boolean force) {
		
		pw.printf("<h2> %s vs %s :: %s </h2>\n",condpair.getFirst(),condpair.getSecond(), label);
		HashMap<String, ConsGeneInfo> g2info = new HashMap<>();
		pw.printf("Count setups:<ul>");
		String path_prefix = od.getAbsolutePath();
		// Falls back to the swapped pair when no settings exist for this orientation.
		CondPairConsistenceSettings settings = condpair2settings==null?null:(condpair2settings.getOrDefault(condpair, condpair2settings.get(UPair.swapU(condpair))));
		log.info("%s settings: %s",condpair,settings);
		int nall = 0;
		// log2(1.3) ≈ 0.379, the fold-change cutoff for the per-method counts in the setup list.
		double MINFC = NumUtils.logN(1.3, 2);
		for (DiffReadCountInfo t : data) {
			// With settings, a method is kept only if the settings accept it for this setup;
			// setups left without methods are skipped.
			Set<String> diffmethods =settings==null?t.data.method2results.keySet():
					ObjectGetter.filterToSet(t.data.method2results.keySet(), _m-> settings.isValid(t.setting,_m,new StringBuffer()));
			if (diffmethods.size() == 0)
				continue;
			log.info("%s diffmethods: %s",t.setting, diffmethods);
			nall += diffmethods.size();
			// Without a stored relative path, the link is made by removing od's path and one
			// separator, so the setup directory must lie under od: od /x/out and dir /x/out/a/b
			// give "a/b".
			String relpath = t.relativePath == null?t.data.getDir().getAbsolutePath().substring(path_prefix.length()+1):t.relativePath;
			System.out.printf("%s - %s -> %s\n",path_prefix,t.data.getDir().getAbsolutePath(),relpath);
			pw.printf("<li>mapper: %s counter: %s counttype: %s downsample: %s <a href='%s/index.html'>link</a> used diff methods: %s</li>\n",
					t.setting.mapper,t.setting.counter,t.setting.ctype ,t.setting.dstype,relpath,
					ObjectGetter.map(diffmethods, _d->!t.data.method2results.containsKey(_d) ?String.format("%s:-1",_d):
							String.format("%s:%d",_d, ObjectGetter.filteredSize(t.data.method2results.get(_d).values(), _t-> _t.get1() <= 0.05 && Math.abs(_t.get2())> MINFC))));

			// Gathers every allowed method result per gene across setups, as
			// getConsistentChangeMap does.
			for (MultiDiffExpGene mdeg : t.data.getMultiDiffGenes().values()) {

				ConsGeneInfo cgi = g2info.get(mdeg.id);
				if (cgi==null) {
					g2info.put(mdeg.id, cgi = new ConsGeneInfo(mdeg.id));
				}
				for (Map.Entry<String, UPair<Double>> e : ObjectGetter.filter(mdeg.m2pval2fc.entrySet(), _e-> diffmethods.contains(_e.getKey())))
					cgi.genedata.add(Tuple3.create(t.setting, e.getKey(), e.getValue()));
			}
			
		}
		pw.printf("</ul>");
		System.out.printf("%s : %s got %d gene data\n",condpair, label,g2info.size());
		String prefix = String.format("consistency_%s_VS_%s_%s_", condpair.getFirst(), condpair.getSecond(), label);
		// A gene must be significant in all NALL entries to count as significant in all setups.
		final int NALL = nall;
		PlotCreator pc = new PlotCreator();
		// The plots are repeated for the fold-change cutoffs 1.3, 1.5, 1.7 and 2.0.
		for (double fc : ObjectGetter.toVector(new Double[]{1.3,1.5, 1.7, 2.0})) {
			double logfc = NumUtils.logN(fc, 2);
			// Per gene, the number of entries with FDR <= 0.05 and |log2FC| above log2(fc); genes
			// with none are dropped. At fc 1.5 (≈ 0.585), entries (0.01, 0.7), (0.01, 0.5) and
			// (0.2, 0.9) count 1.
			Vector<Pair<ConsGeneInfo, Integer>> g2numsig =
					ObjectGetter.map_and_filter(g2info.values(), _g-> Pair.create(_g, ObjectGetter.filteredSize(_g.genedata, _t-> _t.get2().getFirst() <= 0.05 && Math.abs(_t.get2().getSecond()) > logfc)),
							_p-> _p.getSecond() !=0);
			System.out.printf("\tFC: %2.3f sig distrib: %s\n",fc, NumUtils.getNumInfo(g2numsig, _p-> _p.getSecond()));
			pw.printf("<h3>Significance treshold FDR <= 0.05, FC >= %2.2f</h3>\n",fc);
			Vector<ConsGeneInfo> allsig = ObjectGetter.filter_and_map(g2numsig, _p->_p.getSecond() == NALL, _p-> _p.getFirst() );
			
			File plot_prefix =   new File(od,prefix + "_fc_"+fc) ;
			File cons_distrib = new File(plot_prefix.getAbsolutePath()+".png");
			// The plot is redrawn only when forced, or when the .png or the .ps file is missing.
			pc.writeInMultipleFormats(plot_prefix);
			File ps =  new File(plot_prefix.getAbsolutePath()+".ps");
			if (force  || !cons_distrib.exists() || !ps.exists() ) {
				pc.cumhist("",
						ObjectGetter.map(g2numsig, _p->_p.getSecond()), g2numsig.size(), true, false);
				
				pc.setLabels("count setups", "num genes significant in >= x setups", null);
				pc.writeImage(cons_distrib);
			}
			pw.printf("<img src='%s'><br>\n", cons_distrib.getName());
			
			// For each gene significant everywhere, the quantiles of its log2FCs across entries,
			// ordered by the third quantile value.
			Vector<Vector<Double>> quants = NumUtils.sort(
					ObjectGetter.map(allsig, _g-> NumUtils.getNumInfo(_g.genedata, _t-> _t.get2().getSecond()).quantiles),
					_v-> _v.get(2), false);
			File fcons_distrib = new File(od,prefix + "_fc_"+fc+ "_fcons_allsig.png");
			plot_prefix =  new File(od,prefix + "_fc_"+fc+ "_fcons_allsig")  ;
			pc.writeInMultipleFormats(plot_prefix);
			ps =  new File(plot_prefix.getAbsolutePath()+".ps");
			if (force  || !fcons_distrib.exists() || !ps.exists() ) {
				// Draws five quantile lines, one per label, so each quantile vector must hold at
				// least five values.
				Vector<String> labels =ObjectGetter.toVector(new String[] {"min", "q25", "median", "q75", "max"});
				Vector<Integer> index = IteratorUtils.rangev(quants.size());
				for (int i = 0; i < labels.size(); i++) {
					final int IDX =i;
					pc.line(labels.get(i), index, _i-> _i, _i-> quants.get(_i).get(IDX));
				}
				pc.setLabels("all signif. genes", "log2(FC)", "bottomright");
				pc.setTitle("%d genes significant in all setups", allsig.size());
				pc.writeImage(fcons_distrib);
			}
			pw.printf("<img src='%s'><br>\n", fcons_distrib.getName());
		
		}
		pc.destroy();
	}
	
	public void writeOverview(File od, boolean force) {
		// Must run before the page writers below, since they place their files and links under od.
		this.od = od;
		PrintWriter pw = FileUtils.getWriter(od, "index.html");
		
		File difforg_table = new File(od,"difforg.tsv");
		// The table is built when it is missing, or when forced and raw counts exist.
		if ((rawdata.size() > 0 && force) || !difforg_table.exists()) {
			// Every mapper crossed with every count type and every downsampling type; each mode
			// adds a millions-mapped column and a foreign-percent column.
			Vector<Tuple3<String, CountType,DSTYPE>> modes = new Vector<>();
			for (String mapper : mappers)
				for (CountType ct: CountType.values())
					for (DSTYPE ds : DownSampleType.DSTYPE.values())
						modes.add(Tuple3.create(mapper, ct,ds));
			PrintWriter dpw = FileUtils.getWriter(difforg_table);
			dpw.printf("condition\tsample\t%s\n",StringUtils.joinObjects("\t",modes, _m-> String.format("%s.%s.%s.mapped2genes.MIO\t%s.%s.%s.foreign_percent", _m.get0(),_m.get1(),_m.get2(),_m.get0(),_m.get1(),_m.get2())));
			// De-duplicates ExperimentalInfo objects shared by several conditions, so each
			// replicate is written once.
			for (ExperimentalInfo ei : ObjectGetter.toSet(rawdata.values()))  {
				Vector<String> allids = ObjectGetter.toVector(ei.id2count.keySet());
				Vector<String> difforg = ObjectGetter.filter(allids, _id-> !_id.startsWith(SAME_ORG_PREFIX));
				for (Map.Entry<String, Vector<String>> e : ei.cond2repl.entrySet()) {
					for (String rep : e.getValue()) {
						dpw.printf("%s\t%s",e.getKey(),rep);
						for (Tuple3<String, CountType,DSTYPE> t : modes) {
							HashMap<String, Double> gdata = ObjectGetter.buildMap(allids, _g-> ei.getGeneInfo(_g).getSampleCount(rep).getCount(t.get0(), t.get1(), t.get2()));
							double total = NumUtils.sum(gdata.values());
							// A sample with no counts in a mode gets 0.0 in both columns instead
							// of dividing by zero.
							if (total ==0.0) {
								dpw.printf("\t0.0\t0.0");
								continue;
							}
							double diff = difforg.size() ==0?0.0:NumUtils.sum(difforg, _g-> gdata.get(_g));
							// 25,000,000 total reads with 500,000 on foreign genes are written as
							// 25.00 (millions) and 2.00 (percent).
							dpw.printf("\t%.2f\t%2.2f",total/1000000 , 100*diff/total);
							
						}
						dpw.println();
					}
				}
				
				
				
			}
			
			dpw.close();
		}
		
		File fulldata = new File(od,"combined_full.tsv");
		// A table already present is reused unless forced; only worst FDR and consensus log2FC are
		// read back, so the min/max fields keep their defaults.
		if (!force && fulldata.exists()) {
			System.out.printf("will read consitent table\n");
			DataTable<ObjectGetter> dt = DataTable.readFile(fulldata,"\t");
			// Column prefixes built the same way as toCPField, so the values land under the field
			// names the page writers look up.
			Vector<String> cpfields_prefixes = ObjectGetter.map(condpairs, cp-> String.format("%s_vs_%s", cp.getFirst(), cp.getSecond()));
			Vector<String> fdrs = ObjectGetter.map(cpfields_prefixes, _p-> _p+".worst_fdr");
			Vector<String> fcs = ObjectGetter.map(cpfields_prefixes, _p-> _p+".log2fc");
			for (int i =0; i < dt.getSize(); i++) {
				ObjectGetter og = dt.getDataAt(i);
				String g = og.getString("id");
				for (int ci = 0; ci < condpairs.size(); ci++) {
					
					
					ConsGVal cg = new ConsGVal();
					cg.gene = g;
					cg.maxp = og.getDouble(fdrs.get(ci));
					cg.consfc = og.getDouble(fcs.get(ci));
					MapBuilder.updateM(g2cp2consvals, g, toCPField(condpairs.get(ci)), cg);	
					
				}
			}
			
		} else 
			createConsistencyFullDataTable(fulldata);
		pw.printf("<h2>combined convervativly consistent table</h2>\n<br><a href='%s'>tsv</a><br>\n",fulldata.getName());
		pw.printf("<h2>condition pairs</h2><ul>\n");
		for (UPair<String> cp : condpairs) {
			// A pair's page is regenerated only when forced or missing.
			File cphtml = new File(od,String.format( "%s_%s_cons.html", cp.getFirst(),cp.getSecond()));
			if (force || !cphtml.exists()) {
				PrintWriter cpw = FileUtils.getWriter(cphtml);
				writeCondPairOverview(cpw, cp,force);
				cpw.close();
			}
			pw.printf("<li><a href='%s'>%s VS %s</a></li>\n",cphtml.getName(),cp.getFirst(),cp.getSecond());
			pw.flush();
		}
		pw.printf("</ul>");
		// next write double differential comaris
		if (doublediffs.size() >0) {
			pw.printf("<h2> DOUBLE condition checks </h2>\n");
			pw.printf("<ul>\n");
			// Double-differential pages are always rewritten and read g2cp2consvals, which is
			// filled above.
			for (UPair<UPair<String>> cp2cp : doublediffs) {
				String pref =dbld2pref(cp2cp);
				File cphtml = new File(od,String.format( "%s_dcons.html", pref));
				PrintWriter cpw = FileUtils.getWriter(cphtml);
				writeDoubleDiffOverview(cpw, cp2cp,force);
				cpw.close();
				pw.printf("<li><a href='%s'>[%s VS %s] vs [%s vs %s]</a></li>\n",cphtml.getName(),
						  cp2cp.getFirst().getFirst(),cp2cp.getFirst().getSecond(),cp2cp.getSecond().getFirst(),cp2cp.getSecond().getSecond());
				pw.flush();
			}
			pw.printf("</ul>\n");
		}
		
		if (signature_configs.size() >0) {
			pw.printf("<h2> derived SIGNATURE-s</h2>\n");
			for (Pair<String, Vector<UPair<String>>> sig2cp : signature_configs) {
				/**************************************
				 * writing data for signature
				 */
				for (int ngenes : ObjectGetter.toVector(new Integer[] {5,10,20})) {
					
					pw.printf("<h3> %s using %d most signif genes per condition pair </h3>\n", sig2cp.getFirst(), ngenes);
					pw.printf("<ul>");
					File sod = new File(od,"signature_" + sig2cp.getFirst()+"_"+ngenes);
					sod.mkdirs();
					// Reloads every setup from disk on each call.
					HashSet<String> signature = deriveSignature(ngenes, sig2cp.getSecond());
					
					
					SampleClusterHeatmap sco = new SampleClusterHeatmap(summarinfos,sod);
					File fhm = sco.writeHeatMap(sod, signature);
					pw.printf("<li><a href='%s/%s'> sample heatmap </a></li>\n", sod.getName(), fhm.getName());
					fhm = sco.writeGeneHeatMap(sod, signature);
					pw.printf("<li><a href='%s/%s'> sample 2 gene heatmap </a></li>\n", sod.getName(), fhm.getName());
					
					pw.printf("</ul>\n");
					pw.flush();
				}
			}
		}
		pw.close();
	}

	
	
	/**
	 * Collects genes ranked near the top by every method of a setup, for each setup of the chosen
	 * condition pairs; the result is the union across all setups and pairs.
	 */
	public HashSet<String> deriveSignature(int ngenes, Collection<UPair<String>> on_condpairs  ) {
		// Reloads every condition pair through getCondPairData, even when on_condpairs names only
		// some of them.
		HashMap<UPair<String>, Vector<Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>>>> touse = getCp2DiffDataToUse();
		HashSet<String> sign = new HashSet<>();
		
		// A null list means every pair that has usable setups.
		on_condpairs = on_condpairs!=null?on_condpairs:touse.keySet();
		HashMap<String, Vector<String>> g2labels = new HashMap<>();
		for (UPair<String> cp : on_condpairs) {
			for (Tuple3<ReadCountSetting, DiffDiffCheck, HashSet<String>> s : touse.get(cp)) {
				DiffDiffCheck ddc = s.get1();
				Collection<String> methods = s.get2();
					Vector<Pair<String, Vector<Tuple3<String, Double, Double>>>> m2hits = new Vector<>();
					for (String m :methods) {
						//sorting by FDR then FC
						m2hits.add(Pair.create(m, ObjectGetter.toSortedVector(ObjectGetter.filter(ddc.method2results.get(m).values(), _t-> _t.get1() <0.05), _t-> UPair.createU(-NumUtils.logN(Math.max(Math.pow(10,-20), _t.get1()),10), Math.abs(_t.get2())),false)));
					}
					
					// Ranks are walked only as deep as the shortest method list, so every index
					// below is valid.
					int maxsize = NumUtils.min(m2hits,_p-> _p.getSecond().size());
					int num_meth = methods.size();
					HashMap<String,Vector<String>> g2mv= new HashMap<>();
					// Walks all methods rank by rank, noting which methods have listed each gene
					// so far, and stops once at least ngenes genes have been listed by every
					// method.
					for (int i =0; i < maxsize; i++) {
						for (int mi = 0; mi < m2hits.size(); mi++) {
							MapBuilder.updateV(g2mv, m2hits.get(mi).getSecond().get(i).get0(), m2hits.get(mi).getFirst());
						}
						if (ObjectGetter.filteredSize(g2mv.values(), _v->_v.size() == num_meth) >= ngenes)
							break;
					}
					// Only genes listed by every method join the signature. Several can complete
					// at the same rank, so a setup may add more than ngenes genes.
					ObjectGetter.filter_and_apply(g2mv.keySet(), _g-> g2mv.get(_g).size() == num_meth , _g-> {
						sign.add(_g);
						ObjectGetter.apply(g2mv.get(_g), _m-> MapBuilder.updateV(g2labels, _g, ddc.label+":"+_m));
					});
			}
		}
		
		return sign;
	}

	
	/**
	 * Stored comparisons, one per setup and pair orientation; getCondPairDirs selects from this
	 * list.
	 */
	Vector<CondPairDiffExp> diffexps = null;
	public CombineDiffExpResults(Vector<CondPairDiffExp> diffexps, File ginfos_f) {
		this.diffexps = diffexps;
		// A pair stored in both orientations yields two entries here, one per orientation.
		condpairs = ObjectGetter.toVector(ObjectGetter.mapToSet(diffexps, _d-> _d.condpair));
		mappers = ObjectGetter.toVector(ObjectGetter.mapToSet(diffexps, _d->_d.setting.mapper));
		if (ginfos_f != null)
			ginfos = GeneInfo.readGeneInfos(ginfos_f);
	}
	
	/**
	 * Builds the combiner from a file listing result directories under basedir; a parse failure is
	 * rethrown with every listed path shown relative to basedir.
	 */
	public static CombineDiffExpResults readCombinedResults(File filelist,File basedir, File gene_info, File cp2settings,boolean verbose) {
		Logger log = LogConfig.getLogger();

		Vector < CondPairDiffExp> diffdirs = null;
		try {
			diffdirs = ObjectGetter.map(FileUtils.readPaths(filelist),
					_f-> CondPairDiffExp.parseFromPath(_f, basedir,false));
		} catch (Exception e) {
			throw new FRuntimeException("error: %s\nbasedir: %s\nrelpathes: %s\n",e,new Object[] {e.getMessage(), basedir.getAbsolutePath(),ObjectGetter.map(FileUtils.readPaths(filelist), _f->FileUtils.getRelativePath(basedir, _f))});
		}
		log.info("got %d diffdirs",diffdirs.size());
		CombineDiffExpResults cder= new CombineDiffExpResults(diffdirs,gene_info);
		log.info("will set cp2settings: %s (exists: %s)",cp2settings==null?null:cp2settings.getAbsolutePath(),cp2settings==null?false:cp2settings.exists());
		// Settings are applied only when the file is given and exists; otherwise every method of
		// every setup counts.
		if (cp2settings!= null && cp2settings.exists()) {
			cder.condpair2settings = CondPairConsistenceSettings.read(cp2settings);
		}
		return cder;
	}
	
	/**
	 * Runs the selected steps in a fixed order: mapper consistency check, full table, per-setup
	 * detail plots, then the overview.
	 */
	public static void main(String[] args) {
		CombineDiffOptionParser cdparser = new CombineDiffOptionParser();
		SimpleOptionParser cmd = cdparser.getCmdParser();
		cmd.addSimpleOptions(new String[] {"od","checkcons","consout","writeoverview","writedetailplots","force"});
		cmd.setDir("od");
		cmd.setOptional(new String[] {"consout"});
		cmd.setSwitches("checkcons","writeoverview","writedetailplots","force");
		if ( OptionParser.parseParams(args, true,false,true,true,new OptionParser[] {cmd})==false)
			return;
		LogConfig.configureLog(null);
		Logger log = LogConfig.getLogger();
		File od = cmd.getFile("od");
		CombineDiffExpResults cder= cdparser.getCombinedResults();
		if (cmd.isSet("checkcons"))
			cder.checkMapperConsistency(od);
		
		File consout = cmd.getOptionalFile("consout");
		if (consout != null)
			cder.createConsistencyFullDataTable(consout);
		boolean force = cmd.isSet("force");
		// A setup whose detail plots fail is logged and the rest continue.
		if (cmd.isSet("writedetailplots"))
			for (UPair<String> cp : cder.getCondpairs())
				for (DiffReadCountInfo diffReadCountInfo : cder.getCondPairData(cp)) {
					try {
						diffReadCountInfo.data.writeDiffInfo(force);
					} catch (Exception e) {
						log.warn("error: %s at %s backtrace:\n%s\n",e.getMessage(),diffReadCountInfo.diffdir.getAbsolutePath(),ExceptionManager.getStackTrace(e));
					}
				}
			
		// Rebuilds the full table unless it exists and force is off, even if consout already wrote
		// one.
		if (cmd.isSet("writeoverview"))
			cder.writeOverview(od, force);
	}
	
	
	public static void main_old(String[] args) {
		// The UK locale makes every printf below write '.' as the decimal separator in tables and
		// HTML.
		Locale.setDefault(Locale.UK);
		
		SimpleOptionParser cmd = new SimpleOptionParser("filelist", "basedir", "condpairs", "force", "ginfo", "od",
				"mappers", "dcondpairs", "gtf", "cp2settings","ds_overview","signatureconfig","mapoverview","usesubdir","regions");
		cmd.setFile("condpairs", "ginfo", "mappers", "dcondpairs", "cp2settings","ds_overview","signatureconfig","mapoverview","regions");
		cmd.setOptional("dcondpairs", "cp2settings","signatureconfig","mapoverview","usesubdir","gtf","ginfo","regions");
		cmd.setDir("indir", "od");
		cmd.setSwitches("force");
		if (OptionParser.parseParams(args, true,false,true,true,new OptionParser[] { cmd }) == false)
			return;
		File basedir = cmd.getFile("basedir");
		Vector<CondPairDiffExp> diffexps = ObjectGetter.map(FileUtils.readPaths(cmd.getFile("filelist")),
				_f -> CondPairDiffExp.parseFromPath(_f, basedir));

		File ginfo_f = cmd.getOptionalFile("ginfo");
		HashMap<String, GeneInfo> ginfos = ginfo_f == null ? null : GeneInfo.readGeneInfos(ginfo_f);
		boolean force = cmd.isSet("force");
		CombineDiffExpResults ddo = new CombineDiffExpResults(basedir, cmd.getFile("condpairs"),
				ObjectGetter.toVector(FileUtils.readSet(cmd.getFile("mappers"))), ginfos);
		ddo.diffexps = diffexps;
		ddo.USE_SUB_DIR = cmd.getOptionalValue("usesubdir", null);
		File cp2s = cmd.getOptionalFile("cp2settings");
		File od = cmd.getFile("od");
		// Without a settings file, only the consistency check runs; its template output has the
		// columns a settings file is made from.
		if (cp2s == null || !cp2s.exists()) {
			ddo.checkMapperConsistency(od);
			return;
		}

		ddo.condpair2settings = CondPairConsistenceSettings.read(cp2s);

		Logger log = LogConfig.getLogger();
		log.info("indir: %s\n", ddo.ind.getAbsolutePath());

		File ds_ov = cmd.getOptionalFile("ds_overview");
		// Each row names a downsampling directory, a condition map and a pair file; the loaded
		// counts are registered under every condition they contain.
		if (ds_ov != null)
			ObjectGetter.apply(FileUtils.getHrIterator(ds_ov,
					FileUtils.getHeaderedReader("\t").add("dsdir", "condpairs", "condmap")), _hr -> {
						ExperimentalInfo ei = new ExperimentalInfo(_hr.getFile("dsdir"), _hr.getFile("condmap"),
								_hr.getFile("condpairs"));
						ei.readDS();
						ObjectGetter.apply(ei.cond2repl.keySet(), _c -> ddo.rawdata.put(_c, ei));
					});

		IsoformRegionGetter gtf = null;
		HashMap<String, MultiIsoformRegion> genomic_ginfos = new HashMap<>();
		if (cmd.isOptionSet("gtf")) {
			gtf = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
			genomic_ginfos.putAll(ObjectGetter.buildReverseMap(gtf.getRegions(), _g -> _g.id));
		}
		// Regions from this file are added after the GTF ones and replace entries with the same
		// id.
		if (cmd.isOptionSet("regions")) {
			gtf = new FileBasedIsoformRegionGetter(cmd.getFile("regions"), null, null);
			genomic_ginfos.putAll(ObjectGetter.buildReverseMap(gtf.getRegions(), _g -> _g.id));
		}
		ddo.gginfos = gtf == null ? null : genomic_ginfos;
		File dcpairs = cmd.getOptionalFile("dcondpairs");
		// Each line has four fields: the first condition pair, then the second.
		if (dcpairs != null)
			ddo.doublediffs = ObjectGetter.map(FileUtils.getFieldSetIterator(dcpairs, "\t"),
					sp -> UPair.createU(UPair.createU(sp[0], sp[1]), UPair.createU(sp[2], sp[3])));

		File mapoverview = cmd.getOptionalFile("mapoverview");
		if (mapoverview != null)
			ddo.summarinfos = SummaryReader.readSummaryInfos(null, mapoverview);

		File signconfig = cmd.getOptionalFile("signatureconfig");
		if (signconfig != null) {
			// Each line gives a signature name and a file of condition pairs in readCondPairs
			// format.
			ObjectGetter.apply(FileUtils.getFieldSets(signconfig, "\t"),
					_sp -> ddo.signature_configs.add(Pair.create(_sp[0], readCondPairs(new File(_sp[1])))));
		}
		ddo.writeOverview(od, force);
	}
	
	/**
	 * One setup of a condition pair; data is replaced by the pruned, possibly flipped instance in
	 * getCondPairData.
	 */
	public static class DiffReadCountInfo {
		public ReadCountSetting setting;
		public File diffdir;
		public boolean doflip;
		public String relativePath;
		public DiffDiffCheck data;
		public String toString() {
			// Requires data to be set.
			return setting+" "+data.method2results.keySet();
		}
	}
	
	/**
	 * One row of a double-differential gene table: cp1 and cp2 are (worst FDR, consensus log2FC)
	 * of each pair, and fc is the per-setup difference nearest zero.
	 */
	static class DDGenes {
		String id;
		GeneInfo info;
		UPair<Double> cp1, cp2;
		double fc;
		/**
		 * Columns: id, symbol, description, FDR and log2FC of each pair named after its field,
		 * then the difference.
		 */
		static DataTable toTable(Vector<DDGenes> genes,String cp1, String cp2) {
			return DataTable.buildTable(genes, DataTable.buildHeader("id", (DDGenes dg)->dg.id)
			.add("symbol", dg->dg.info == null ? dg.id : dg.info.getSymbol())
			.add("description", dg->dg.info == null ? "" : dg.info.description)
			.add(cp1+".fdr", dg->dg.cp1.getFirst())
			.add(cp1+".log2FC", dg->dg.cp1.getSecond())
			.add(cp2+".fdr", dg->dg.cp2.getFirst())
			.add(cp2+".log2FC", dg->dg.cp2.getSecond())
			.add("diff.fc", dg->dg.fc)
					);
					
		}
	}
	
	
	
	/**
	 * Holds every (setting, method, (FDR, log2FC)) entry gathered for one gene of one condition
	 * pair.
	 */
	public static class ConsGeneInfo {
		String gene;
		public ConsGeneInfo(String id) {
			gene = id;
		}
		public Vector<Tuple3<ReadCountSetting, String, UPair<Double>>> genedata = new Vector<>();
		public ConsGVal toConsGVal() {
			ConsGVal cg = new ConsGVal();
			// For consfc below: min -0.3 and max 1.2 give 0; min 0.8 and max 1.5 give 0.8; min
			// -2.1 and max -0.6 give -0.6. An empty genedata depends on NumUtils' min/max.
			cg.minfc = NumUtils.min(genedata, _t->_t.get2().getSecond());
			cg.maxfc = NumUtils.max(genedata, _t->_t.get2().getSecond());
			// maxp, the worst FDR across all entries, becomes the worst_fdr column.
			cg.maxp = NumUtils.max(genedata, _t->_t.get2().getFirst());
			cg.minp = NumUtils.min(genedata, _t->_t.get2().getFirst());
			// conservative fc: 0 on sign change, otherwise the one closest to 0
			cg.consfc =  cg.minfc*cg.maxfc <0?0:(cg.minfc  >= 0?cg.minfc:cg.maxfc);
			cg.gene = gene;
			return cg;
		}
	}
	
	/**
	 * Defaults (FDR 1.0, log2FC 0.0) are used wherever a gene has no value for a pair.
	 */
	static class ConsGVal {
		String gene;
		double minfc=0.0;
		double maxfc = 0.0;
		double consfc =0.0;
		double minp = 1.0;
		double maxp = 1.0;
		/**
		 * Returns (worst FDR, consensus log2FC).
		 */
		public UPair<Double> getConsPvalLogFC() {
			return UPair.createU(maxp, consfc);
		}
	}
	
	
	/**
	 * Options shared by main: filelist and basedir are required, gene info and the settings file
	 * are optional.
	 */
	public static class CombineDiffOptionParser {
		
		SimpleOptionParser cmd = new SimpleOptionParser("filelist","basedir","ginfo","cp2settings","verbose");
		public CombineDiffOptionParser() {
			cmd.setDir("basedir");
			cmd.setFile("filelist", "ginfo","cp2settings");
			cmd.setOptional("ginfo","cp2settings");
			cmd.setSwitches("verbose");
		}
		
		public SimpleOptionParser getCmdParser() {
			return cmd;
		}
		
		/**
		 * Only valid after the options have been parsed.
		 */
		public CombineDiffExpResults getCombinedResults() {
			return CombineDiffExpResults.readCombinedResults(cmd.getFile("filelist"), cmd.getFile("basedir"), cmd.getOptionalFile("ginfo"), 
					cmd.getOptionalFile("cp2settings"), cmd.isSet("verbose"));
		}
	}


}
