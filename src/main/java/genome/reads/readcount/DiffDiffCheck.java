/*
 * Gathers differential-expression results from one comparison directory into per-method maps from
 * gene ID to (ID, FDR, log2FC), and compares the methods (limma, DESeq, edgeR and an a2a table).
 * writeDiffInfo writes an HTML report into that directory. The report holds replicate-consistency
 * and between-condition count scatters, an integrated per-gene table, and, for each fold-change
 * threshold, Venn diagrams, volcano plots and pairwise FDR and fold-change scatters. Normalized
 * counts from getNormalized and per-gene summaries from getMultiDiffGenes are cached in fields on
 * first use, so later calls return the same objects, and writeDiffInfo redraws a plot only when
 * forced or when its files are missing. main either reports on one directory or walks a list of
 * directories to pick top genes significant in every method, optionally writing a signature list
 * and per-gene plots.
 */
package genome.reads.readcount;

import genome.GeneInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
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
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.VennDiagramm;
import lmu.utils.tuple.Tuple3;

import ms.diffexp.ConditionNormalization;
import ms.diffexp.LFCRNASeq;
import empiRe.Measurement;

public class DiffDiffCheck {
    Logger log=LogConfig.getLogger();
    /**
     * results are labelled by GENE.ID
     * */
    public HashMap<String,HashMap<String,Tuple3<String,  Double,Double >>> method2results=new HashMap<>();
    File indir;
	String label;

	/**
	 * Builds a label from path components, walking back from the last one and stopping after the
	 * first component that contains "_VS_"; the collected components are then reversed back into
	 * path order. For /data/A_VS_B/star/diff the walk collects diff, star and A_VS_B, so the label
	 * lists A_VS_B, star, diff. Without any "_VS_" component every component is kept.
	 */
	static public String getLabel(File f)
	{
		// Splitting the absolute path on the quoted separator yields empty parts, such as the one
		// before a leading separator, and "." parts; both are dropped.
		Vector<String> spl=ObjectGetter.filter(f.getAbsolutePath().split(  Pattern.quote(File.separator)),
			_s -> !_s.equals(".")&&_s.length()!=0);
		Vector<String> labels=new Vector<> ();
		for (int i=spl.size()-1;i>=0;i--) {
			labels.add(spl.get(i));
			if (spl.get(i).indexOf("_VS_")>=0) break;
		}
		// The reversed vector is turned into its string form by concatenation with the empty
		// string.
		return ""+ObjectGetter.reverse(labels,false); 
	}

	public String getLabel ()
	{
		return label;
	}	
	HashMap<String,GeneInfo> ginfo;
	/**
	 * A null label falls back to the path-derived one. Each of limma.out, DESeq.out and edgeR.out
	 * that exists is read as a tab-separated table and stored under the method name as a map from
	 * gene ID to (ID, FDR, log2FC); a missing file leaves that method out.
	 */
	public DiffDiffCheck (File indir, HashMap<String,GeneInfo> ginfo,String label)
    {
		this.label=( label!=null)?label: getLabel(indir);
		this.ginfo=ginfo;
        this.indir=indir;
		for (String n:ObjectGetter.toVector("limma","DESeq", "edgeR")) {
			File f=new File(indir, n+".out"); 
			if (!f.exists()) continue ; 
			// The columns GENE.ID, ADJ.PVAL and log2FC are mapped to the aliases g, fdr and fc, so
			// the same row lambda fits every method file.
			Vector<Tuple3<String,Double,Double>> res= ObjectGetter.map(FileUtils.getHrIterator(f, 
				FileUtils.getHeaderedReader("\t").add("GENE.ID","g").add("ADJ.PVAL","fdr").add("log2FC","fc")), _hr -> 
				Tuple3.create(_hr.getString("g"), _hr.getDbl("fdr"), _hr.getDbl("fc")));
			method2results.put ( n, ObjectGetter.buildReverseMap(res, _t -> _t.get0())); 
		}		
		File a2a=new File(indir, "a2a.tsv"); 
		// A missing or zero-length a2a.tsv ends construction without an a2a entry.
		if ((!a2a.exists())||(a2a.length()==0)) return ; 
		try {
			// a2a.tsv names its columns id, zdiffpval and FC, which are mapped onto the same
			// aliases, so its zdiffpval fills the FDR slot.
			method2results.put("a2a", ObjectGetter.buildReverseMap(ObjectGetter.map(FileUtils.getHrIterator(a2a,
				FileUtils.getHeaderedReader("\t").add("id","g").add("zdiffpval","fdr").add("FC","fc")), _hr ->
				Tuple3.create(_hr.getString("g"), _hr.getDbl("fdr"), _hr.getDbl("fc"))), _t -> _t.get0()));
		}catch(Exception e)
		{
			// A read error only logs a warning, so the object stays usable with the other methods'
			// results.
			log.warn("error: %s at reading from %s, skip....", e.getMessage(), a2a.getAbsolutePath()); 
		}
    }
	/**
	 * Negates the stored log2FC of every gene in every method in place, which inverts the
	 * direction of the comparison. MultiDiffExpGene copies the values when it is built, so this
	 * must run before getMultiDiffGenes or getMultiDiffTable to change their output. A second call
	 * restores the original signs.
	 */
	public void flipFC()
	{
		ObjectGetter.apply(method2results.values(), _m -> ObjectGetter.apply(_m.values(), 
			_t -> _t.set2(-_t.get2())));
	}
	public File getDir ()
	{
		return indir; 
	}
	/**
	 * Per-gene view across methods: the normalized measurement, which may be null, plus an (FDR,
	 * log2FC) pair for each method that holds the gene.
	 */
	public static class MultiDiffExpGene
	{
		public Measurement mes;
		String id; 
		public HashMap<String,UPair<Double>> m2pval2fc=new HashMap<> (); 
		public MultiDiffExpGene ()
		{

		}
		/**
		 * Only methods whose map contains g get an entry. A result with a null FDR or fold change
		 * aborts with an exception that names the gene.
		 */
		public MultiDiffExpGene (String g ,Measurement mes, HashMap<String,HashMap<String,Tuple3<String,Double,Double>>> 
			m2r)
		{
			id=g;
			this.mes=mes;
			for (String m:m2r.keySet()) {
				Tuple3<String,Double,Double> t=m2r.get(m).get(g);  
				if (t==null) continue ; 
				if ((t.get1()==null)||(t.get2()==null)) throw new FRuntimeException("error at %s method: %s got t: %s\n", g, mes, t); 
				m2pval2fc.put(m, UPair.createU(t.get1(), t.get2()));
			}
		}
	}
	/**
	 * Builds one row for each requested gene that getMultiDiffGenes knows; other genes are
	 * dropped. The columns are id, symbol, the sorted normalized replicate values of each
	 * condition at one decimal, then an FDR and a log2fc column for every method.
	 */
	public DataTable getMultiDiffTable(Collection<String> genes)
	{
		Function<Vector<Double>,String> vfmt=_v -> StringUtils.joinObjects(",", ObjectGetter.toSortedVector(_v, true),
			_d -> String.format("%.1f", _d)); 
		DataTable.HeaderGetterManager<MultiDiffExpGene> hgm=DataTable.buildHeader("id", (MultiDiffExpGene md) -> md.id).add("symbol", 
			md -> { 
				// The symbol falls back to the gene ID when there is no gene info map or no entry
				// for this ID.
				if (ginfo==null) return md.id;
				GeneInfo gi=ginfo.get(md.id);
				return gi==null?md.id:gi.getSymbol();
			}).add("c1.reps", md -> (md.mes==null)?"":vfmt.apply(md.mes.getData().getFirst())).
		add("c2.reps",md -> (md.mes==null)?"":vfmt.apply(md.mes.getData().getSecond()));
		// A method without a result for a gene reports FDR 1.0 and log2FC 0.0, so the gene reads
		// as not significant and unchanged.
		UPair<Double> DEF=UPair.createU(1.0,0.0); 
		for (String m:method2results.keySet())  {
			// The lambdas capture m, which is a fresh variable on each pass of the enhanced for
			// loop, so each pair of columns reads its own method.
			hgm.add(m+".FDR", (MultiDiffExpGene md) -> md.m2pval2fc.getOrDefault(m, DEF).getFirst() ).
			add(m+".log2fc", md-> md.m2pval2fc.getOrDefault(m, DEF).getSecond());
		}
		// Goes through the overload with withnormed set to true, which may read or compute
		// normalized counts on first use.
		HashMap<String, MultiDiffExpGene> lookup=getMultiDiffGenes(); 
		return DataTable.buildTable(ObjectGetter.map_and_filter(genes, _g -> lookup.get(_g), _md -> null!=_md), hgm)	;
	}
	/**
	 * Caches for getNormalized and getMultiDiffGenes; null means not yet computed.
	 */
	Vector<Measurement> normed=null; 
	HashMap<String,MultiDiffExpGene> multidiff_lookup=null; 
	public HashMap<String,MultiDiffExpGene> getMultiDiffGenes() {
		return getMultiDiffGenes(true); 
	}
	/**
	 * Once the cached map exists it is returned whatever withnormed is now, so the flag only
	 * matters on the first call. The gene set is the union of gene IDs over all methods. Each
	 * gene's measurement is null when withnormed is false or the gene has no normalized counts.
	 */
	public HashMap<String, MultiDiffExpGene> getMultiDiffGenes(boolean withnormed)
	{
		if (multidiff_lookup!=null) return multidiff_lookup;
		HashMap<String,Measurement> mlookup=new HashMap<> (); 
		if (withnormed)	mlookup.putAll(ObjectGetter.buildReverseMap(getNormalized(), _m -> _m.getId()));
		return multidiff_lookup=ObjectGetter.buildMap(SetInfo.union(ObjectGetter.map(method2results.values(), _m -> _m.keySet())), 
			_m -> new MultiDiffExpGene(_m, mlookup.get(_m), this.method2results));
	}	
	/**
	 * Normalized counts come from the first source found: the in-memory cache, then normed.tsv in
	 * the directory, then a fresh computation from the raw input through LFCRNASeq.InData and
	 * ConditionNormalization. A fresh result is written to normed.tsv, so later runs read that
	 * file instead.
	 */
	public Vector<Measurement> getNormalized ()
	{
		if (normed!=null) {
			return normed; 
		}
		File normtsv=new File(indir, "normed.tsv");
		if (normtsv.exists())
		{
			return normed=Measurement.read(normtsv); 
		}
		LFCRNASeq.InData ind=new LFCRNASeq.InData (indir); 
		// Each merged vector holds the condition-1 replicates of one gene followed by its
		// condition-2 replicates.
		Vector<Vector<Double>> mergedv=ObjectGetter.map(ind.genes, _d -> _d.getMerged()); 
		ConditionNormalization cn=new ConditionNormalization(mergedv, 1.0);
		cn.save(mergedv);
		normed=new Vector<> (); 
		// Replicate counts are read from the first gene and applied to all, so every gene needs
		// the same layout and at least one gene must exist. With 3 and 2 replicates, each merged
		// vector is split at position 3 into a condition-1 part and a condition-2 part.
		int nrep1=ind.genes.get(0).getNumRep(true); 
		int nrep2=ind.genes.get(0).getNumRep(false);
		int totalrep=nrep1+nrep2; 
		for (int i=0;i<ind.genes.size();i++) {
			Vector<Double> n=mergedv.get(i); 
			// The is_true flag of the input gene is passed on to the new measurement.
			Measurement nm=new Measurement (ind.genes.get(i).getId(), VectorUtils.slice(n,0,nrep1),
				VectorUtils.slice(n,nrep1,totalrep), ind.genes.get(i).is_true); 
			normed.add(nm); 
		}
		Measurement.write(normed, normtsv);
		return normed; 
	}
	/**
	 * File name of the integrated per-gene table that writeDiffInfo writes and links.
	 */
	public static String INTEGRATED_TABLE="combined_diff.tsv"; 
	public static String DEPDIFF_TABLE="diffa2a.tsv"; 
    /**
     * Writes index.html into the directory. When force is false, a plot whose files already exist
     * is reused and only linked. After the optional a2a images and the count scatters, the report
     * loops over fold-change thresholds, each getting a Venn diagram, volcano plots and pairwise
     * method comparisons.
     */
    public void writeDiffInfo(boolean force)
    {
        // Methods are sorted so that columns and file names keep a fixed order; data, met2sig and
        // methods share this index.
        Vector<String> methods=ObjectGetter.toSortedVector(method2results.keySet(), true); 
        Vector<Double> FCTRESHOLDS=ObjectGetter.toVector(1.0,1.3,1.5,1.75,2.0, 2.5);
        // The fold thresholds in log2: 1.0 gives 0, so the FDR alone decides, 2.0 gives 1 and 1.5
        // about 0.585.
        Vector<Double> LOGFCTRESHOLD=ObjectGetter.map(FCTRESHOLDS, _f -> NumUtils.logN(_f, 2.0)); 
        double FDRTRESHOLD=0.05;  			
        Vector<HashMap<String,Tuple3<String,Double,Double>>> data=ObjectGetter.map(methods, _m -> method2results.get(_m)); 
        PrintWriter pw=FileUtils.getWriter(indir, "index.html"); 
		File a2a_shift=new File (indir, "a2a_shiftfc.png"); 

		pw.printf("<h1>%s</h1>\n", this.label); 
		if (a2a_shift.exists())
		{
			pw.printf("<h2>A2A all replicate shift</h2><img src='%s'>\n", a2a_shift.getName()); 
			File s2e=new File(indir, "a2a_sig2err.png");
			if (s2e.exists()) pw.printf("<br><a href='%s'>signal 2 error</a><br>\n", s2e.getName()); 
		}
		File a2a_condnorm=new File(indir, "a2a_condnorm.png"); 
		if (a2a_condnorm.exists())
			pw.printf("<h2>A2A condition normalization</h2><img src='%s'>\n", a2a_condnorm.getName()); 
		// This local normed hides the field. At least one measurement is needed, since replicate
		// counts are read from element 0.
		Vector<Measurement> normed=getNormalized(); 
		PlotCreator pc=new PlotCreator(); 
		/**
		 * count consistency within each condition  
		 * */
		for (int c1=0;c1<2;c1++) {
			pw.printf("<h2>count replicate consistency in condition %d</h2>", c1+1); 
			// c1 = 0 selects condition 1, the first data vector; c1 = 1 selects condition 2.
			int nr=normed.get(0).getNumRep(c1==0); 
			pw.printf("<table border=1><tr>"); 
			for (int i=0;i<nr;i++) pw.printf("<th>rep%d</th>", i+1); 
			pw.printf("</tr>"); 
			boolean iscond1=c1==0; 
			Vector<Vector<Double>> cdata=ObjectGetter.map(normed, _d -> _d.getData().get(iscond1)); 
			// Only the upper triangle of the replicate matrix is drawn: row i has i+1 empty cells,
			// then plots replicate i against each later replicate j. With 4 replicates this gives
			// 3 rows and 6 plots.
			for (int i=0;i<nr-1;i++) {
				pw.printf("<tr>"); 
				for (int j=0;j<=i;j++) pw.printf("<td></td>"); 
				for (int j=i+1;j<nr;j++) {
					File prefix=new File(indir, String.format("countcons_c%d_r%d_r%d", c1, i,j)); 
					File c1r=new File (prefix.getAbsolutePath()+".png"); 
					File ps=new File(prefix.getAbsolutePath()+".ps"); 
					String ml=""; 
					// ml stays empty when an existing plot is reused, so that cell shows the image
					// without format links.
					if (force||(!c1r.exists())||(!ps.exists())) {					
						// Copies of i and j are needed because loop counters that change are not
						// effectively final and cannot be captured by the lambda.
						int IDX1=i, IDX2=j; 
						Vector<UPair<Double>> v1=ObjectGetter.map(cdata, _v -> UPair.createU(_v.get(IDX1), _v.get(IDX2)));
						// One is added to every count so that zero counts can still be drawn on
						// the log axes.
						pc.scatter("", v1, _p -> 1.0+_p.getFirst(), _p -> 1.0+_p.getSecond());
						pc.abline("", null, null, 0.0,1.0);
						pc.setLabels("1 + count rep"+(i+1),"1 + count rep"+(j+1), null); 
						pc.setLog(true,true); 
						pc.writeInMultipleFormats(prefix);
						ml=pc.getMultiLink(indir); 
						pc.writeImage(c1r);
					}
					pw.printf("<td><img src='%s'><br>%s</td>\n", c1r.getName(), ml); 					
				}
				pw.printf("</tr>"); 
			}
			pw.printf("</table>\n"); pw.flush(); 
		}
		/**only one scatter for all the difference between cond1 and cond2 ...*/
		File diffscatter_dens=new File(indir, "count_between_cond_scatter_dens.png"); 
		File diffscatter=new File(indir, "count_between_cond_scatter.png"); 	
		// Both between-condition images are rebuilt together when either one is missing.
		if (force||(!diffscatter.exists())||(!diffscatter_dens.exists())) {
			Vector<UPair<Double>> points=new Vector<> (); 
			int nrep1=normed.get(0).getNumRep(true);
			int nrep2=normed.get(0).getNumRep(false);
			Vector<UPair<Double>> withinpoints=new Vector<> (); 
			// For each gene, points pairs every condition-1 replicate with every condition-2
			// replicate, while withinpoints holds every ordered pair of distinct replicates inside
			// each condition. With 3 and 2 replicates a gene adds 6 between points and 3·2+2·1 = 8
			// within points.
			for (Measurement m:normed) {
				/*pair an element from both ...*/
				for (int j=0;j<nrep2;j++) {
					double d1=1.0+m.getData().getSecond().get(j); 
					for (int i=0;i<nrep2;i++) {
						if (i==j) continue;
						double d2=1.0+m.getData().getSecond().get(i); 
						withinpoints.add(UPair.createU(d1,d2)); 
					}
				}
				for (int i=0;i<nrep1;i++) {
					double d1=1.0+m.getData().getFirst().get(i); 
					for (int j=0;j<nrep1;j++) {
						if (i==j) continue; 
						double d2=1.0+m.getData().getFirst().get(j); 
						withinpoints.add(UPair.createU(d1,d2)); 
					}
					for (int j=0;j<nrep2;j++) {
						double d2=1.0+m.getData().getSecond().get(j); 
						points.add(UPair.createU(d1,d2)); 
					}
				}
			}
			// The density plot takes log2 of the counts, already raised by one, so a zero count
			// sits at 0.
			pc.dens_scatter2("", points,  _p -> NumUtils.logN(_p.getFirst(), 2.0), _p -> NumUtils.logN(_p.getSecond(), 2.0)); 
			pc.abline("", null, null, 0.0,1.0);
			pc.setLabels("log2(1 + count cond1)", "log2(1 + count cond2)", null); 
			pc.writeImage(diffscatter_dens);
			pc.scatter("between conditions", points, _p -> _p.getFirst(), _p -> _p.getSecond());
			// Within-condition pairs form a light gray series, shown for comparison with the
			// spread between conditions.
			pc.scatter("within conditions", withinpoints, _p -> _p.getFirst(), _p -> _p.getSecond()).setColor(Color.LIGHT_GRAY);
			pc.abline("", null, null, 0.0,1.0);
			pc.setLabels("1 + count cond1", "1 + count cond2", "topleft"); 
			pc.setLog(true,true); 
			pc.writeImage(diffscatter);
		}
		pw.printf("<h2> density scatter between normed counts of all replicates between the conditions</h2><br>");
		pw.printf("<table><tr><td><img src='%s'/></td>\n", diffscatter.getName()); 
		pw.printf("<td><img src='%s'/></td></tr></table><br>\n", diffscatter_dens.getName()); 

		/*prepare the huge summary table ... */
		File integrated_table =new File(indir, INTEGRATED_TABLE);
		// The integrated table covers the genes of the normalized counts, not the union of method
		// results, and is only rewritten when forced or missing.
		if (force||(!integrated_table.exists()))
		{
			Vector<String> genes=ObjectGetter.map(getNormalized(), _m -> _m.getId());
			getMultiDiffTable(genes).writeCSV(integrated_table);
		}
		pw.printf("<h2> Integrated differential table: </h2>\n<a href='%s'>tsv</a><br>\n", integrated_table.getName()); 
		for (int fci=0;fci<FCTRESHOLDS.size();fci++) {

		double logf=LOGFCTRESHOLD.get(fci); 
		pw.printf("<h2>considering changes at least %2.2f fold</h2>\n", FCTRESHOLDS.get(fci));
		// For each method, the genes with FDR at most 0.05 and absolute log2FC at least the
		// current threshold; a value exactly at the threshold counts as significant.
		Vector<Set<String>> met2sig=ObjectGetter.map(data, 
                        _m -> ObjectGetter.filterToSet(_m.keySet(),
                        _k -> (_m.get(_k).get1()<=FDRTRESHOLD&&Math.abs(_m.get(_k).get2())>=logf)));
                // Union and intersection of the significant sets across methods; union is also the
                // gene set of the comparison scatters further down.
                Set<String> union=SetInfo.union(met2sig);
                Set<String> allis=SetInfo.intersect(met2sig); 
                SetInfo.minus(union, allis);
                System.out.printf("FC >= %2.2f union: %d v: %s\n", FCTRESHOLDS.get(fci), union.size(),
                        ObjectGetter.map(met2sig, _s -> _s.size())); 	
				

                
                // One Venn image per threshold index, e.g. fcvenn0.png for fold 1.0.
                File vdf=new File(indir, "fcvenn"+fci+".png"); 
                if ((!vdf.exists())||force)
                {
                        VennDiagramm vd=VennDiagramm.build(ObjectGetter.mapIndex((methods.size()), _i ->  
                                Pair.create(methods.get(_i), met2sig.get(_i))));
                        BufferedImage bim=vd.plot(); 
                        ImageUtils.saveImage(bim, vdf);
                }
                pw.printf("<img src='%s'/>\n", vdf.getName());
                pw.printf("<h3> Vulcanos </h3>");
                pw.printf("<table border=1><tr>%s</tr>\n",
                        StringUtils.join(" ", methods, _m -> String.format("<th>%s</th>", _m)));
                pw.printf("<tr>\n");
                for (int i=0;i<met2sig.size();i++)
                {
                        // Volcano plots put log2FC on x and -log10 FDR on y, so an FDR of 0.01
                        // lands at 2. The significant subset is drawn as a second series labelled
                        // with its count.
                        Collection<Tuple3<String,Double,Double>> all=method2results.get(methods.get(i)).values(); 
                        Set<String> sigs=met2sig.get(i);
                        Vector<Tuple3<String,Double,Double>> sigdata=ObjectGetter.filter(all, _t-> sigs.contains(_t.get0())); 
                        File prefix=new File(indir, methods.get(i)+"_vulcano_"+fci); 
                        File of=new File(prefix+".png"); 
                        File ps=new File(prefix+".ps");
                        String ml=""; 
                        if (force||(!of.exists())||(!ps.exists())) {
                                pc.scatter("all ("+all.size()+")", all, _p -> _p.get2(), _t -> -NumUtils.logN(_t.get1(),10.0));
                                pc.scatter("sig ("+sigs.size()+")", sigdata, _p -> _p.get2(), _t -> -NumUtils.logN(_t.get1(),10.0));
                                pc.setLabels("log2(FC)", "-log10(FDR)", "right"); 
                                pc.writeInMultipleFormats(prefix);
                                ml=pc.getMultiLink(indir); 
                                pc.writeImage(of);
                        }
                        pw.printf("<td><img src='%s'><br>%s</td>\n", of.getName(), ml);
                }
                pw.printf("</tr>\n");
                pw.printf("</table>\n"); pw.flush();

                pw.printf("<h3> Significance comparisons </h3>");

                pw.printf("<table border=1><tr><th></th>%s</tr>\n",
                        StringUtils.join(" ",methods, _m -> String.format("<th>%s</th>", _m)));
                // Another upper-triangle grid: each method pair i < j gets one scatter of -log10
                // FDR over the union genes. A gene missing from a method defaults to FDR 1.0,
                // which plots at 0 on that axis.
                for (int i=0;i<met2sig.size()-1;i++) 
                {
                        pw.printf("<tr><th>%s</th>", methods.get(i));
                        for (int j=0;j<=i;j++) pw.printf("<td></td>"); 
                        // FDR by gene for method i, restricted to the union genes.
                        HashMap<String,Double> m1m=ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(i)).values(),
                                _t -> union.contains(_t.get0())), 
                                        _t -> _t.get0(), _t -> _t.get1()); 
                        for (int j=i+1;j<met2sig.size();j++) 
                        {
                                HashMap<String,Double> m2m=ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(j)).values(),
                                        _t -> union.contains(_t.get0())), 
                                                        _t -> _t.get0(), _t -> _t.get1()); 		
                                File of=new File(indir, String.format("fdrcomp_%s_%s_%d.png", methods.get(i), methods.get(j), fci)); 
                                if (force||(!of.exists()))
                                {
                                        pc.scatter("", union, _s -> -NumUtils.logN(m1m.getOrDefault(_s, 1.0), 10.0),
                                                _s -> -NumUtils.logN(m2m.getOrDefault(_s, 1.0), 10.0));
                                        pc.setLabels(methods.get(i)+" -log10(FDR)", methods.get(j)+" -log10(FDR)", null);
                                        pc.writeImage(of);
                                }
                                pw.printf("<td><img src='%s'/></td>", of.getName());
                        }
                        pw.printf("</tr>\n");
                }

                pw.printf("</table>\n"); 
                pw.printf("<h3> Foldchange comparisons </h3>");
                pw.printf("<table border=1><tr><th></th>%s</tr>\n",
                        StringUtils.join(" ", methods, _m -> String.format("<th>%s</th>", _m)));
                for (int i=0;i<met2sig.size()-1;i++)
                {
                        pw.printf("<tr><th>%s</th>", methods.get(i));
                        for (int j=0;j<=i;j++) pw.printf("<td></td>");
                        SetInfo.union(met2sig.get(i), met2sig.get(i));
                        SetInfo.intersect(met2sig.get(i), met2sig.get(i));
                        // Same layout for log2FC, read from the third tuple slot; genes missing
                        // from a method default to 0.0.
                        HashMap<String,Double> m1m=ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(i)).values(),
                                _t -> union.contains(_t.get0())),
                                        _t -> _t.get0(), _t -> _t.get2()); 
                        for (int j=i+1;j<met2sig.size();j++)
                        {
                                HashMap<String,Double> m2m=ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(j)).values(),
                                        _t -> union.contains(_t.get0())),
                                                        _t -> _t.get0(), _t -> _t.get2());
                                File of=new File(indir, String.format("fccomp_%s_%s_%d.png", methods.get(i), methods.get(j), fci)); 
                                if (force||(!of.exists()))
                                {
                                        pc.scatter("", union, _s -> m1m.getOrDefault(_s, 0.0), _s -> m2m.getOrDefault(_s, 0.0));

                                        pc.setLabels(methods.get(i)+" log2FC", methods.get(j)+" log2FC", null);
                                        pc.writeImage(of);
                                }
                                pw.printf("<td><img src='%s'/></td>", of.getName());
                        }
                        pw.printf("</tr>\n");
                }

                pw.printf("</table>\n");
        }       
        // The plot creator and the report writer are released only after all thresholds are done.
        pc.destroy();
        pw.close();
    }
	/**
	 * With dirlist, every listed directory is searched for genes ranked near the top by all
	 * methods; without it, writeDiffInfo runs on the single dir.
	 */
	public static void main(String[] args)
	{
		SimpleOptionParser cmd=new SimpleOptionParser("dir", "force", "ginfos", "dirlist", "writesignature", "nmostdiffgenes", "normcheck",  
			"od", "cp2settings");
		cmd.setDir("dir", "od");
		cmd.setSwitches("force"); 
		cmd.setInt("nmostdiffgenes");
		cmd.setDefault("nmostdiffgenes", "10"); 
		cmd.setFile("ginfos", "dirlist", "normcheck", "cp2settings");
		// ginfos is left out of the optional list, so it must always be given.
		cmd.setOptional("dir","dirlist","writesignature","normcheck",  "od", "cp2settings"); 
		if (!OptionParser.parseParams(args, true, false, true, true, cmd))
			return; 
		HashMap<String,GeneInfo> ginfo=GeneInfo.readGeneInfos(cmd.getFile("ginfos"));
		File dirlist=cmd.getOptionalFile("dirlist");
		if (dirlist!=null) {
			File cp2s=cmd.getOptionalFile("cp2settings"); 
			HashMap<UPair<String>,CondPairConsistenceSettings> settings=null;
			// Per condition-pair settings, when given, limit which methods take part in the
			// selection.
			if (cp2s!=null&&cp2s.exists()) settings=CondPairConsistenceSettings.read(cp2s); 
			HashSet<String> sign=new HashSet<> ();
			File normcheck=cmd.getOptionalFile("normcheck"); 
			HashMap<String,Vector<String>> g2labels=new HashMap<> ();
			Vector<SampleClusterHeatmap.SampleInfo> ordered=new Vector<> (); 
			HashMap<String,Measurement> normedlookup=new HashMap<> (); 
			HashMap<SampleClusterHeatmap.SampleInfo, String> si2rep=new HashMap<> (); 
			if (normcheck!=null)
			{
				// normcheck supplies the normalized counts for the plots. ordered, passed in
				// empty, then serves as the sample order that indexes each measurement's first
				// data vector.
				normedlookup=ObjectGetter.buildReverseMap(SampleClusterHeatmap.readNormalized(normcheck,ordered, null), _m -> _m.getId());
				si2rep=SampleClusterHeatmap.buildRepName(ordered);
			}
			// Effectively final copy, because si2rep is reassigned above and so cannot be captured
			// by the lambda further down.
			HashMap<SampleClusterHeatmap.SampleInfo,String> SI2REP=si2rep; 
			/**
			  for every comparison, collect the top genes that are significant in all methods
			*/
			int ngenes=cmd.getInt("nmostdiffgenes");
			File signout=cmd.getOptionalFile("writesignature");
			System.out.printf("will eval on dirlist: %s\n", dirlist.getAbsolutePath()); 
			for (File f:FileUtils.readPaths(dirlist)) {
				DiffDiffCheck ddc=new DiffDiffCheck (f, ginfo, null);
				ObjectGetter.buildReverseMap(ddc.getNormalized(), _m -> _m.getId()); 
				String[] pathsp=f.getAbsolutePath().split(Pattern.quote(File.separator)); 
				int BACKIDX=3; 
				// The condition pair comes from the third path component from the end, split at
				// "_VS_": for .../A_VS_B/x/y it is (A, B).
				String[] CPAIR=pathsp[pathsp.length-BACKIDX].split("_VS_"); 
				UPair<String> cp=UPair.createU(CPAIR[0],CPAIR[1]);
				System.out.printf("%s -> %s\n", pathsp[pathsp.length-BACKIDX], ObjectGetter.toVector(CPAIR)); 

				Vector<Pair<String,Vector<Tuple3<String,Double,Double>>>> m2hits=new Vector<> (); 
				Collection<String> methods=ddc.method2results.keySet(); 
				// Settings for this condition pair restrict the ranked methods to the allowed ones
				// this directory holds.
				if (settings!=null&&(settings.get(cp)!=null)) methods=SetInfo.intersect(methods, settings.get(cp).diffmethods); 
				for (String m:methods)
				{
					// Each method's hits with FDR below 0.05, ordered by FDR through
					// NumUtils.sort.
					m2hits.add(Pair.create(m, NumUtils.sort(ObjectGetter.filter(ddc.method2results.get(m).values(),
						 _t -> _t.get1()< 0.05), _t -> _t.get1(), false))); 
				}
				HashMap<String,Vector<String>> g2mv=new HashMap<> (); 
				// Ranks are walked only up to the shortest hit list, which keeps indexing in
				// range; if any method has no hits, this directory selects nothing.
				int maxsize=NumUtils.min(m2hits, _p -> _p.getSecond().size()); 
				int num_meth=methods.size();
				// Round-robin over ranks: at rank i, each method's i-th hit records that method
				// for its gene. The walk stops once ngenes genes have been recorded by all
				// methods, checked after each full rank, so slightly more than ngenes can qualify.
				for (int i=0;i<maxsize;i++) {
					for (int mi=0;mi<m2hits.size();mi++) MapBuilder.updateV(g2mv, m2hits.get(mi).getSecond().get(i).get0(), 
						m2hits.get(mi).getFirst()); 
					if (ObjectGetter.filteredSize(g2mv.values(), _v -> _v.size()==num_meth)>=ngenes)
						break;
				}
				// Genes hit by every method join the global signature, with one label per method
				// of the form directory label:method.
				ObjectGetter.filter_and_apply(g2mv.keySet(), _g -> g2mv.get(_g).size()==num_meth, _g -> {
					sign.add(_g); 
					ObjectGetter.apply(g2mv.get(_g), _m -> MapBuilder.updateV(g2labels, _g, ddc.label+":"+_m)); 
				}); 
				System.out.printf("after %s got %d\n", f.getAbsolutePath(), sign.size()); 
			}
			File od=cmd.getOptionalFile("od"); 
			if (od!=null) {
				// One list entry per selected gene, holding a boxplot across conditions and one
				// point plot per condition of its normalized values.
				PrintWriter opw=FileUtils.getWriter(od, "selectedgenes.html"); 
				PlotCreator pc=new PlotCreator (); 
				opw.printf("<h2> selected %d genes</h2>\n", g2labels.size()); 
				opw.printf("<ol>\n"); 
				Vector<Integer> orange=IteratorUtils.rangev(ordered.size()); 
				ObjectGetter.map(orange, _i -> Pair.create(0.0+_i, ""+ordered.get(_i))); 
				for (String g:g2labels.keySet()) {
					String symbol=(ginfo.get(g)==null?"":ginfo.get(g).getSymbol());
					opw.printf("<li>%s : %s selected by: %s", g, symbol, g2labels.get(g)); 
					Measurement normed=normedlookup.get(g);
					// Genes without normcheck data, including every gene when normcheck was not
					// given, are listed with a red note and no plots.
					if (normed==null) {
						opw.printf(" <font color='red'>missing normed data</font></li>\n"); 
						continue;
					}
					Vector<String> conds=ObjectGetter.toSortedVector(ObjectGetter.mapToSet(ordered, _s -> _s.getCondition()), true); 
					opw.printf("<table border=1><tr>"); 

					Vector<Double> vd=normed.getData().getFirst(); 
					// The maximum over all samples fixes a shared y range of 0 to max+1 for the
					// per-condition point plots.
					double MAXV=NumUtils.max(vd);
					Vector<Vector<Double>> conddata=new Vector<> (); 
					PlotCreator.BoxPlotBuilder bpb=pc.buildBoxPlot();
					for (String cond:conds) {
						// Sample indices of this condition within ordered; they select values from
						// vd and also serve as x positions.
						Vector<Integer> indeces=ObjectGetter.filter(orange, 
							_i -> ordered.get(_i).getCondition().equals(cond)); 
						conddata.add(ObjectGetter.map(indeces, _i -> vd.get(_i))); 
						bpb.addBox(cond, NumUtils.getNumInfo(indeces, _i -> vd.get(_i)).quantiles);
					}
					
					pc.setXticsScale(0.5);
					File bpf=new File (od, g+"_bp.png"); 
					ImageUtils.saveImage(bpb.plot(),  bpf);
					opw.printf("<td><img src='%s'></td>\n", bpf.getName()); 
					opw.flush(); 
					for (String cond:conds) {
						Vector<Integer> indeces=ObjectGetter.filter(orange, 
							_i -> ordered.get(_i).getCondition().equals(cond)); 
						pc.setXTics(ObjectGetter.map(indeces, 
							_i -> Pair.create(0.0+_i,SI2REP.get(ordered.get(_i))+":"+ordered.get(_i).getMapper())));
						pc.points("", indeces, _i -> 0.0+_i , _i -> vd.get(_i));
						pc.setLimits(null, null, 0.0, MAXV+1.0);
						pc.setTitle("%s : %s", symbol, cond); 
						pc.setXticsScale(0.5);
						File of=new File(od, g+"_"+cond+".png");
						pc.writeImage(of);
						opw.printf("<td><img src='%s'></td>\n", of.getName());
					}
					opw.printf("</tr></table>\n</li>"); opw.flush(); 

				}
				opw.printf("</ol>"); 
				opw.close(); 
				pc.destroy(); 
			}
			
			// The signature file lists each selected gene ID once per line, since sign is a set.
			if (signout!=null) {
				PrintWriter pw=FileUtils.getWriter(signout); 
				ObjectGetter.apply(sign, _s -> pw.println(_s)); pw.close(); 
			}
		}else {
			DiffDiffCheck ddc=new DiffDiffCheck(cmd.getFile("dir"), ginfo, null);
			ddc.writeDiffInfo(cmd.isSet("force")); 
		}
	}
}
