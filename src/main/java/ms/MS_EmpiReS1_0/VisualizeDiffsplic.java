/*
 * Builds a table of differential splicing results, one row per TPairSubsetInfo, writes it as a TSV
 * file and can open it in an interactive table whose menus draw plots for the selected row. The
 * constructor stores its inputs in fields, builds and writes the table through
 * get_mapping_infos_dt, and only then does any plotting. When interactive plots are on,
 * showInteractiveTable wires its menus to get_tpairplots, VisualizeIsoforms, printfcInfosTable and
 * the RNA comparison. Overview plots run only inside that interactive branch and are grouped by
 * condition pair. get_tpairplots hands one PlotCreator to make_strip_plot and make_peptide_boxplot
 * in turn.
 */
package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptideVisualization;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.Points;
import lmu.utils.swing.PagedDataTable;

import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toVector;

public class VisualizeDiffsplic{
    /**
     * Results to visualize; each entry carries a gene, its condition pair, the peptide
     * measurements of the two compared subsets, an optional third subset and its test statistics.
     */
    Vector<TPairSubsetInfo> tpivec;
    /**
     * used to list all quantified peptides of a gene in the interactive table.
     */
    HashMap<String, EmpiRe> condpair2empire;
    /**
     * Keyed by condition, then by peptide channel, giving the set of patients; get_pepch2patients
     * merges the two inner maps of a condition pair.
     */
    HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients;
    /**
     * Starts as an empty map, so the "gene symbol" column holds null instead of failing when no
     * gene info file is given.
     */
    HashMap<String,String> gene2name=new HashMap<>();
    GFFBasedIsoformRegionGetter gff;
    GenomicPeptidOme gpo;
    SearchIDsplicePeps sips;

    File outdir;

    /**
     * Creates the output folders, writes the results table, then draws plots according to the two
     * flags; name is built into the TSV and HTML output names.
     */
    public VisualizeDiffsplic(Vector<TPairSubsetInfo> tpivec,
            HashMap<String,EmpiRe> condpair2empire,
            HashMap<String,HashMap<String, HashSet<String>>> cond2pepch2patients,
            File gene_infos,File outdir,GFFBasedIsoformRegionGetter gff,GenomicPeptidOme gpo,ObjectGetter.Filterer<TPairSubsetInfo> sigfilt, SearchIDsplicePeps sips,Boolean interactive_plots,Boolean overview_plots,String name) {
        this.gff = gff;
        this.gpo = gpo;
        this.tpivec = tpivec;
        this.sips = sips;
        this.condpair2empire = condpair2empire;
        this.cond2pepch2patients=cond2pepch2patients;
        if(gene_infos!=null)
            this.gene2name = FileUtils.readMap(gene_infos, "\t", 1, 2);
        this.outdir = outdir;

        if (!outdir.exists())
            outdir.mkdirs();

        // Per-gene example plots go here, each condition pair in its own subfolder.
        File outdir_sighits= new File(outdir, "/EXAMPLES/");
        if (!outdir_sighits.exists())
            outdir_sighits.mkdirs();

        File dt_outdir = new File(outdir,String.format("DAS_results_%s.tsv",name));
        // The table is built and written before any plotting, so the TSV exists even when both
        // plot flags are off.
        DataTable dtmap = get_mapping_infos_dt(tpivec,gene2name,sips, dt_outdir);

        /*
             * Visualisation
             */
        HashMap<String, Vector<TPairSubsetInfo>> condpair2tpivec=new HashMap<>();
        // Groups results by condition pair so volcano plots, p-value plots and per-gene plots are
        // made separately for each pair.
        apply(tpivec, _e->MapBuilder.updateV(condpair2tpivec, _e.condpair, _e));

        if(interactive_plots){
            showInteractiveTable(dtmap, gpo, gff, sips, condpair2empire, outdir_sighits);
            if(overview_plots){
                /* over views */
                HTMLSummary.write_html_table(tpivec,gene2name, sips, new File(outdir,"/HTML_"+name),sigfilt);

                for (String condpair : condpair2tpivec.keySet()) {
                    File outdir_cond_examples=new File(outdir_sighits,String.format("/%s",condpair));
                    if(!outdir_cond_examples.exists())
                        outdir_cond_examples.mkdirs();

                    Vector<TPairSubsetInfo> tpivec_of_condpair = condpair2tpivec.get(condpair);

                    // Highlights results with native FDR below 0.01 and mean_fcfc above 1.5; FDR
                    // 0.005 with mean_fcfc 2.0 is marked, while FDR 0.02 is not, whatever its fold
                    // change.
                    HelpFuns_MS_EmpiReS.volcano_plot(tpivec_of_condpair, _e->_e.method2FDR.get("native")<0.01 && _e.mean_fcfc>1.5, "fcfc1.5", outdir_cond_examples);
                    VisualizePvals.visualize(tpivec_of_condpair, name);

                    // sigfilt decides which results of this pair get per-gene box, strip and
                    // isoform plots.
                    Vector<TPairSubsetInfo> tpi_filt = ObjectGetter.filter(tpivec_of_condpair,sigfilt);

                    // show is false, so the plots are only written to the condition pair folder
                    // and not opened in windows.
                    apply(tpi_filt, _e->get_tpairplots(_e, outdir_cond_examples,gpo,false));

                    GenomicPeptideVisualization gpv = new GenomicPeptideVisualization(gff);
                    // One GenomicPeptideVisualization per condition pair is shared by all selected
                    // results; these plots go to the EXAMPLES folder itself, not the pair's
                    // subfolder.
                    apply(tpi_filt, _e->VisualizeIsoforms.visualize(_e, gff,sips,gpo,gpv,outdir_sighits));

                }
            }
        }
    }

    /**
     * showMenu with infos
     * @param dt
     */
    static void showInteractiveTable(DataTable dt, GenomicPeptidOme gpo, GFFBasedIsoformRegionGetter gff, SearchIDsplicePeps sips, HashMap<String, EmpiRe> condpair2empire, File outdir_examples){
        // Menus that need peptide genome positions are offered only when a GenomicPeptidOme is
        // given; otherwise only "show details" is offered, with gpo passed as null.
        if (gpo!=null){
            IsoformRegionGetter irg = gff;
            GenomicPeptideVisualization gpv = new GenomicPeptideVisualization(irg);

            PagedDataTable.getDetailViewFrame(dt, null, null)
            .addMenu("show details",og->{
                // Each table row's source object is the TPairSubsetInfo it was built from, so the
                // cast depends on the table coming from get_mapping_infos_dt.
                TPairSubsetInfo tpi = (TPairSubsetInfo) og.getInData();
                get_tpairplots(tpi, outdir_examples,gpo,true);
            })
            .addMenu("show peptides",og->{
                TPairSubsetInfo tpi=(TPairSubsetInfo) og.getInData();
                VisualizeIsoforms.visualize(tpi, irg, sips,gpo,gpv, outdir_examples);
            })
            .addMenu("show all peps in gene",og->{
                TPairSubsetInfo tpi=(TPairSubsetInfo) og.getInData();
                HashMap<String, HashSet<String>> gene2peps = new HashMap<>();
                // Rebuilt on each click: for every entry in this pair's EmpiRe data, the sequences
                // of its measurements are collected under the key's id, and then only the selected
                // gene's set is shown.
                apply(condpair2empire.get(tpi.condpair).data.entrySet(),
                        _e->apply(_e.getValue(), _m->MapBuilder.update(gene2peps, _e.getKey().getId(), HelpFuns_MS_EmpiReS.get_sequence(_m))));
                VisualizeIsoforms.show_allquant_peps(tpi,gene2peps.get(tpi.gene),irg,gpo,gpv);
            })
            .addMenu("show_detail_fcs", og->{
                TPairSubsetInfo tpi=(TPairSubsetInfo) og.getInData();
                printfcInfosTable(tpi,outdir_examples);
            })
            .addMenu("compare to rna",og->{
                TPairSubsetInfo tpi=(TPairSubsetInfo) og.getInData();
                VisualizeRNASplicing.get_rna_tpair_boxplot(tpi, outdir_examples);
            });
        }else{
            PagedDataTable.getDetailViewFrame(dt, null, null)
            .addMenu("show details",og->{
                TPairSubsetInfo tpsi = (TPairSubsetInfo) og.getInData();
                get_tpairplots(tpsi,outdir_examples, null,true);
            });
        }
    }

    /**
     * get global table containing peps and globan stats
     */
    public static DataTable get_mapping_infos_dt(Vector<TPairSubsetInfo> tpivec, HashMap<String,String> gene2name,SearchIDsplicePeps sips,File outfile){
        // Each column is a getter evaluated once per result when the table is built; FDR and
        // p-value columns read the "native" method entry.
        DataTable.HeaderGetterManager<TPairSubsetInfo> hmg = DataTable.buildHeader("gene",(TPairSubsetInfo _e)->_e.gene)
                .add("gene symbol",_e->gene2name.get(_e.gene))
                .add("condpair",_e->_e.condpair)
                .add("#distinct peps1",_e->_e.distinct_pepnums.getFirst())
                .add("#distinct peps2",_e->_e.distinct_pepnums.getSecond())
                .add("#ions1",_e->_e.pepmeas_t1t2.getFirst().size())
                .add("#ions2",_e->_e.pepmeas_t1t2.getSecond().size())
                .add("FDR",_e->_e.method2FDR.get("native"))
                .add("mean_fcfc",_e->_e.mean_fcfc)
                .add("log2fc_t1",_e->HelpFuns_MS_EmpiReS.get_fc_of_isoform(_e, true))
                .add("log2fc_t2",_e->HelpFuns_MS_EmpiReS.get_fc_of_isoform(_e, false))
                .add("ratio_excl1/excl2",_e->HelpFuns_MS_EmpiReS.estimate_isoform_ratio(_e))
                .add("diff_log2fcfc",(_e)->_e.diff_log2fcfc)
                .add("splicpeps",(_e)->_e.splicpeps)
                .add("IDsplice",_e->sips!=null && sips.condpair2splicegenes.containsKey(_e.condpair) && sips.condpair2splicegenes.get(_e.condpair).contains(_e.gene))
                .add("p-value",_e->_e.method2pval.get("native"))
                .add("set1",_e->_e.sub1)
                .add("set2",_e->_e.sub2)
                .add("set3",_e->_e.sub3);


        hmg.add("t1",_e->_e.t1);
        hmg.add("t2",_e->_e.t2);
        hmg.add("t3",_e->_e.t3);

        // Peptide columns list measurement ids; peps3 comes from the remaining equivalence class
        // peptides.
        hmg.add("peps1", _e->map(_e.pepmeas_t1t2.getFirst(), _a->_a.getId()));
        hmg.add("peps2", _e->map(_e.pepmeas_t1t2.getSecond(), _a->_a.getId()));
        hmg.add("peps3", _e->map(_e.remaining_eqclass_peps, _a->_a.getId()));

        DataTable dt = DataTable.buildTable(tpivec, hmg);
        if(outfile!=null){
            // Creates the parent folders before writing when the file is not there yet.
            if(!outfile.exists())
                outfile.getParentFile().mkdirs();
            dt.writeCSV(outfile);
        }
        return dt;
    }
 
    /**
     * Draws a box plot of same-replicate fold changes per subset, a strip plot ordered by gene
     * position and a per-peptide box plot, all with the same PlotCreator, and opens them in
     * windows when show is true.
     */
    public static void get_tpairplots(TPairSubsetInfo tpi, File outdir_cond_examples, GenomicPeptidOme gpo,Boolean show){
        PlotCreator pc =new PlotCreator();
        // Sets the output base name "<gene>_isoboxes" for the box plot written in several formats.
        pc.writeInMultipleFormats(new File(outdir_cond_examples, String.format("%s_isoboxes", tpi.gene)));
        PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();

        pc.setTitle("%s\nall fcs", tpi.gene);
        pc.setLabels("","log2(FC)",null);

        /* make boxes for same rep*/
        HashMap<Measurement, HelpFuns_MS_EmpiReS.SameRepInfo> pep2sri=HelpFuns_MS_EmpiReS.get_samerep_infos(tpi,true);
        HashMap<Measurement, Vector<Double>> pep2fcs=buildMap(pep2sri.entrySet(), _e->_e.getKey(), _e->_e.getValue().samerep_pepfcs);


        /* get position infos */
        HashMap<Measurement, UPair<Integer>> meas2geneloc = HelpFuns_MS_EmpiReS.get_pep2genelocs(VectorUtils.join(tpi.pepmeas_t1t2.getFirst(), tpi.pepmeas_t1t2.getSecond(), tpi.remaining_eqclass_peps),gpo);

        // Concatenates the same-replicate fold changes of all first-subset peptides into one
        // sample for that subset's box.
        Vector<Double> samerepfcs1=VectorUtils.join(map(tpi.pepmeas_t1t2.getFirst(),_e->toVector(pep2fcs.get(_e))));
        Vector<Double> samerepfcs2=VectorUtils.join(map(tpi.pepmeas_t1t2.getSecond(),_e->toVector(pep2fcs.get(_e))));
        // The third subset uses each measurement's own getFCs(false) values instead of
        // same-replicate fold changes.
        Vector<Double> fcs_remaining = VectorUtils.join(map(tpi.remaining_eqclass_peps,_e->_e.getFCs(false)));

        // Plots are made only when both subsets have fold changes; otherwise a message is printed
        // and no file is written for this gene.
        if (samerepfcs1.size()!=0 && samerepfcs2.size()!=0){
            // Box labels join the subset name and sample size, so 12 fold changes in subset "A"
            // give the label "A_12".
            bpb.addBox(String.format("%s_%d",tpi.sub1, samerepfcs1.size()),NumUtils.getQuantiles(samerepfcs1, HelpFuns_MS_EmpiReS.QUANTILES, false),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1));
            bpb.addBox(String.format("%s_%d",tpi.sub2, samerepfcs2.size()),NumUtils.getQuantiles(samerepfcs2, HelpFuns_MS_EmpiReS.QUANTILES, false),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2));
            if(tpi.t3!=null){
                bpb.addBox(String.format("%s_%d",tpi.sub3, fcs_remaining.size()),NumUtils.getQuantiles(fcs_remaining, HelpFuns_MS_EmpiReS.QUANTILES, false),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub3));
            }

            // The box plot image is captured before make_strip_plot draws on the same PlotCreator.
            BufferedImage bim1 = bpb.plot();
            make_strip_plot(tpi, pep2fcs, meas2geneloc, pc);
            BufferedImage bim2 = pc.getImage();
            ImageUtils.saveImage(bim2, new File(outdir_cond_examples, String.format("%s_strip_plot.png", tpi.gene)));
    
            // Patient information is passed as null here, so get_pepch2patients returns null for
            // these plots.
            BufferedImage bim3 = make_peptide_boxplot(tpi, pc, pep2sri,meas2geneloc,null,outdir_cond_examples);

            if(show){
                ImageUtils.showImage("", bim1);
                ImageUtils.showImage("", bim2);
                ImageUtils.showImage("", bim3);
            }
            // The PlotCreator is released only in this branch, after all three images have been
            // taken.
            pc.destroy();
        }else
            System.out.printf("SOMETHING WRONG WITH %s %s\n",tpi.gene,tpi.condpair);
    }

    /**
     * all peptides but a point plot
     */
    public BufferedImage make_pointplot(TPairSubsetInfo tpi,PlotCreator pc){
        // Uses the fixed keys "t1" and "t2" instead of the subset names, and leaves out the third
        // subset.
        HashMap<String, Vector<Measurement>> subset2peps = new HashMap<>();
        subset2peps.put("t1", tpi.pepmeas_t1t2.getFirst());
        subset2peps.put("t2", tpi.pepmeas_t1t2.getSecond());
        HashSet<Measurement> all_t1t2peps = new HashSet<>();
        apply(subset2peps.values(),_a->all_t1t2peps.addAll(_a));

        // Title carries the native p-value and FDR with six decimals, then gene and condition
        // pair.
        String title = String.format("p%.6f\tf%.6f\t%s\n%s",tpi.method2pval.get("native"),tpi.method2FDR.get("native"),tpi.gene,tpi.condpair);
        return HelpFuns_MS_EmpiReS.get_intpoints(pc, title, subset2peps, tpi.condpair);
    }


    /**
     * make boxes for peptides contained in subsets
     */
    public static BufferedImage make_peptide_boxplot(TPairSubsetInfo tpi,PlotCreator pc, HashMap<Measurement, HelpFuns_MS_EmpiReS.SameRepInfo> pep2sri,HashMap<Measurement, UPair<Integer>> meas2geneloc,HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients, File outdir){

        // Same per-peptide fold change map as in get_tpairplots, rebuilt from the same-replicate
        // info.
        HashMap<Measurement, Vector<Double>> pep2fcs=buildMap(pep2sri.entrySet(), _e->_e.getKey(), _e->_e.getValue().samerep_pepfcs);
        HashMap<String, Vector<Measurement>> subset2peps = new HashMap<>();
        subset2peps.put(tpi.sub1, tpi.pepmeas_t1t2.getFirst());
        subset2peps.put(tpi.sub2, tpi.pepmeas_t1t2.getSecond());

        // The third subset is plotted only when the result has a t3.
        if (tpi.t3!=null)
            subset2peps.put(tpi.sub3, tpi.remaining_eqclass_peps);

        String title = String.format("%s_allpeps", tpi.gene);
        // Null when no patient map was given.
        HashMap<String, HashSet<String>> pepch2patients = get_pepch2patients( tpi, cond2pepch2patients);
        return HelpFuns_MS_EmpiReS.get_peptide_boxplot(subset2peps,pepch2patients,meas2geneloc,title, pc,pep2fcs,outdir);
    }


    /**
     * get channel 2 patients map for both conditions of the condition pair
     */
    public static HashMap<String, HashSet<String>> get_pepch2patients(TPairSubsetInfo tpi, HashMap<String, HashMap<String, HashSet<String>>> cond2pepch2patients){
        if (cond2pepch2patients==null)
            return null;
        // Splits the condition pair name into its two condition names to look up each side.
        UPair<String> condpair = HelpFuns_MS_EmpiReS.get_pairs_from_name(tpi.condpair);
        HashMap<String, HashSet<String>> res=new HashMap<>();
        // Channels present in both conditions end up with the second condition's patient set,
        // since the second putAll overwrites.
        res.putAll(cond2pepch2patients.get(condpair.getFirst()));
        res.putAll(cond2pepch2patients.get(condpair.getSecond()));
        return res;
    }

    /**
     *  strip plot for log2fc estimates of peptides of a TPairSubsetInfo, peptides ordered by gene loc
     */
    public static void make_strip_plot(TPairSubsetInfo tpi, HashMap<Measurement, Vector<Double>> pep2fcs, HashMap<Measurement, UPair<Integer>> meas2geneloc, PlotCreator pc){

        // Sorts by the first value of each peptide's gene location; every first-subset peptide
        // must have an entry in meas2geneloc.
        Vector<Measurement> m1 = ObjectGetter.sort(tpi.pepmeas_t1t2.getFirst(),_e->meas2geneloc.get(_e).getFirst());
        Vector<Measurement> m2 = ObjectGetter.sort(tpi.pepmeas_t1t2.getSecond(),_e->meas2geneloc.get(_e).getFirst());
        Vector<String> sorted_peptides = new Vector<>();

        /* prepare the colors per peptide */
        HashMap<String,Color> pep2color =  buildMap(m1,_e->_e.getId(),_e->HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1));
        apply(m2,_e->pep2color.put(_e.getId(),HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2)));

        /* prepare fc map and sort peptides according to position on strip */
        HashMap<String, Vector<Double>> pepname2fcs = buildMap(pep2fcs.entrySet(), _e->_e.getKey().getId(), _e->toVector( _e.getValue()));
        // First-subset peptides come first, then second-subset ones, each in position order, so
        // the strips stay grouped by subset.
        sorted_peptides.addAll(map(m1,_e->_e.getId()));
        sorted_peptides.addAll(map(m2,_e->_e.getId()));

        /* filter for peptides w/o fc*/
        sorted_peptides=filter(sorted_peptides,_e->pepname2fcs.containsKey(_e));

        /* prepare pep2geneloc map*/
        HashMap<String,UPair<Integer>> pep2geneloc = buildMap(meas2geneloc.entrySet(),_e->_e.getKey().getId(),_e->_e.getValue());

        // Peptides without fold changes were removed above, so every id passed on has points to
        // draw.
        make_strip_plot(pepname2fcs, pep2geneloc, sorted_peptides, pc, pep2color);
    }

    /**
     * when providing points with the same FC, depict points scattered along the x-Axis
     */
    public static void make_strip_plot(HashMap<String, Vector<Double>> peptide2points, HashMap<String, UPair<Integer>> pep2genelocs, Vector<String> sorted_peptides, PlotCreator pc,HashMap<String,Color> peptide2color){
        // Resets the axis labels because the PlotCreator may still hold settings from an earlier
        // plot.
        pc.setLabels("", "log2(FC)", null);
        Vector<Pair<Double, String>> idx2name = new Vector<>();

        for (int i = 0; i < sorted_peptides.size(); i++) {
            // Strips are two x units apart, so the fourth peptide, index 3, sits at x = 6.
            double i_rescaled=i*2.0;
            Vector<Double> points = toVector(peptide2points.get(sorted_peptides.get(i)));

            /* points */
            Color c = peptide2color.get(sorted_peptides.get(i));
            // Alpha 80 out of 255 keeps overlapping points readable.
            Color c_transp = new Color(c.getRed(), c.getGreen(), c.getBlue(), 80);
            // Points are spread up to 0.4 around the strip center, and the point size shrinks with
            // the peptide count: 8 peptides give size 0.5.
            pc.points("", HelpFuns_MS_EmpiReS.get_xscattered_ydist(points, 0.4, i_rescaled)).setParameter(c_transp, Points.STYLE.CIRCLE, 4.0/sorted_peptides.size());

            /* quantiles */
            Vector<Double> quantiles = NumUtils.getQuantiles(points, HelpFuns_MS_EmpiReS.QUANTILES, false);
            // Quantile marks are drawn at the same x position and width as the strip's points.
            HelpFuns_MS_EmpiReS.add_quantiles(quantiles, 0.4, i_rescaled, pc);

            // Each tick shows the start and end of the peptide's gene location on two lines.
            String geneloc=String.format("%s-\n%s",pep2genelocs.get(sorted_peptides.get(i)).getFirst(),pep2genelocs.get(sorted_peptides.get(i)).getSecond());
            idx2name.add(Pair.create(i_rescaled, geneloc));
        }
        // Ticks are set once after the loop, from the collected positions and labels.
        pc.setXTics(idx2name);
    }



    /***
     * prints fc infos to table
     * @param tpi
     */
    static void printfcInfosTable(TPairSubsetInfo tpi, File outdir){
        // One file per gene and condition pair, named "<gene>_<condpair>.tsv", in the given
        // folder.
        File outfile=new File(outdir,String.format("%s_%s.tsv",tpi.gene,tpi.condpair));
        Vector<Measurement> meas1 = tpi.pepmeas_t1t2.getFirst();
        Vector<Measurement> meas2 = tpi.pepmeas_t1t2.getSecond();
        Vector<Measurement> remaining_peps = tpi.remaining_eqclass_peps;

        PrintWriter pw = FileUtils.getWriter(outfile);
        pw.printf("iso1\tiso2\tiso3\n");

        Vector<Double> fcs1 = new Vector<>();
        Vector<Double> fcs2 = new Vector<>();
        Vector<Double> fcs3 = new Vector<>();

        apply(meas1,_e-> apply(_e.getFCs(false), _f->fcs1.add(_f)));
        apply(meas2,_e-> apply(_e.getFCs(false), _f->fcs2.add(_f)));
        // A result without remaining peptides leaves the iso3 column empty.
        if (remaining_peps!=null)
            apply(remaining_peps,_e-> apply(_e.getFCs(false), _f->fcs3.add(_f)));

        // Rows run to the longest list, and shorter columns get empty cells so every line keeps
        // three tab-separated fields; 3 and 5 fold changes give 5 rows, the last two with an
        // empty iso1 cell.
        for (int i = 0; i < NumUtils.max(fcs1.size(), fcs2.size(), fcs3.size()); i++) {
            String fc1=(i<fcs1.size() ? fcs1.get(i)+"" :"" );
            String fc2=(i<fcs2.size() ? fcs2.get(i)+"" :"" );
            String fc3=(i<fcs3.size() ? fcs3.get(i)+"" :"" );

            pw.printf("%s\t%s\t%s\n", fc1, fc2,fc3);
        }
        // Closing the writer flushes the rows to the file.
        pw.close();
    }
}
