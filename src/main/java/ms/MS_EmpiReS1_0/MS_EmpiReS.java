package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

/**
 * Starts the package from files: EmpiRe on the peptide intensities of each condition pair (or on
 * simulated peptides), the results table read back against them, one result per gene, its table
 * and views, and the RNA-seq differential splicing results and counts attached to it.
 */
public class MS_EmpiReS {
	/** a pair is significant below this native FDR */
	static final double SIG_FDR=0.05;

	public static void main(String[] args){
		SimpleOptionParser cmd=new SimpleOptionParser("peptides","simulate","results","gtf","genomicpeptides","geneinfos","rnaseq","rnacounts","samples","o","name","interactive","overview");
		cmd.setFile("results","gtf","genomicpeptides","geneinfos","rnaseq","rnacounts");
		cmd.setOptional("peptides","simulate","results","gtf","genomicpeptides","geneinfos","rnaseq","rnacounts","samples");
		cmd.setSwitches("interactive","overview");
		cmd.setDefault("name","MS_EmpiReS");
		if(!OptionParser.parseParams(args, true, false, true, true, cmd))
			return;
		if((cmd.isSet("rnaseq") || cmd.isSet("rnacounts") || cmd.isSet("overview")) && !cmd.isSet("gtf") || cmd.isSet("overview") && !cmd.isSet("genomicpeptides") || cmd.isSet("rnacounts") && !cmd.isSet("samples")){
			System.err.println("-rnaseq, -rnacounts and -overview need -gtf, -overview also -genomicpeptides, -rnacounts also -samples");
			return;
		}
		HashMap<String,EmpiRe> condpair2empire=new HashMap<String,EmpiRe>();
		Vector<TPairSubsetInfo> tpivec=new Vector<TPairSubsetInfo>();
		if(cmd.isSet("simulate")){
			Vector<Integer> s=ObjectGetter.map(ObjectGetter.toVector(cmd.getValue("simulate").split(",")), Integer::parseInt);
			SimulatePeptidesInSilico sim=new SimulatePeptidesInSilico(s.get(0), s.get(1), s.get(2), s.get(3), s.get(4));
			condpair2empire.putAll(sim.condpair2empire);
			tpivec=sim.tpivec;
			System.out.printf("simulation %s: %d tests, %d p-values and %d FDRs below 0.05\n", tpivec.get(0).condpair, tpivec.size(),
					ObjectGetter.filter(tpivec, _e->_e.method2pval.get("native")<0.05).size(), ObjectGetter.filter(tpivec, _e->_e.method2FDR.get("native")<0.05).size());
		}
		if(cmd.isSet("peptides"))
			for(String f:cmd.getValue("peptides").split(","))
				condpair2empire.put(new File(f).getName().replaceFirst("\\.tsv$", ""), read_empire(new File(f)));
		if(cmd.isSet("results"))
			tpivec=new TPIVecFromResultsInitializer(cmd.getFile("results"), condpair2empire).tpivec;
		if(tpivec.isEmpty()){
			System.err.println("no results: give -simulate, or -results with the -peptides of its condition pairs");
			return;
		}
		// pairs read back carry no peptide cluster infos, so only simulated ones are filtered by them
		tpivec=TPIGeneMapping.filter_tpivec_to_singlegene(tpivec, true, !cmd.isSet("results"));

		GFFBasedIsoformRegionGetter gff=cmd.isSet("gtf")?new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null):null;
		GenomicPeptidOme gpo=cmd.isSet("genomicpeptides")?new GenomicPeptidOme(cmd.getFile("genomicpeptides")):null;
		if(cmd.isSet("rnaseq"))
			AddRNAInfos.extend_tpsi_w_rnaseq(cmd.getFile("rnaseq"), tpivec, gff);
		// per gene the pair that carries its RNA test, where there is one: sorted last, it wins the map
		if(cmd.isSet("rnacounts"))
			AddRNAInfos.add_intensities(cmd.getFile("rnacounts"), ObjectGetter.buildMap(ObjectGetter.sort(tpivec, _e->_e.rti!=null), _e->_e.gene, _e->_e), ObjectGetter.toVector(cmd.getValue("samples").split(",")), gff);

		File outdir=cmd.getFile("o");
		SearchIDsplicePeps sips=new SearchIDsplicePeps();
		new VisualizeDiffsplic(tpivec, condpair2empire, null, cmd.getFile("geneinfos"), outdir, gff, gpo, _e->_e.method2FDR.get("native")<SIG_FDR, sips,
				cmd.isSet("interactive"), cmd.isSet("overview"), cmd.getValue("name"));
		if(ObjectGetter.filter(tpivec, _e->_e.rti!=null).size()>0){
			VisualizeRNASplicing.print_rna_details(tpivec, sips, outdir);
			if(cmd.isSet("interactive"))
				VisualizeRNASplicing.scatter_fcfcs_of_RNA_and_proteome(tpivec, outdir);
		}
	}

	/**
	 * The peptide table f (Measurement.read) with the protein of each peptide from f.parentmap;
	 * peptides without a protein are left out. The intensities are taken as normalised.
	 */
	static EmpiRe read_empire(File f){
		HashMap<String,String> pep2parent=Measurement.readPep2Parent(f);
		HashMap<String,Measurement> parents=new HashMap<String,Measurement>();
		HashMap<Measurement,Vector<Measurement>> data=new HashMap<Measurement,Vector<Measurement>>();
		for(Measurement m:ObjectGetter.filter(Measurement.read(f), _m->pep2parent.containsKey(_m.getId())))
			MapBuilder.updateV(data, parents.computeIfAbsent(pep2parent.get(m.getId()), _p->new Measurement(_p, null, null)), m);
		return new EmpiRe(data, Runtime.getRuntime().availableProcessors(), false);
	}
}
