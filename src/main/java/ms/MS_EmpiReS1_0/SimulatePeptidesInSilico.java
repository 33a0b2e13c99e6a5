/*
 * Simulates proteins whose peptides fall into two groups with no real change between conditions,
 * tests each protein's two groups against each other and corrects the p-values, so false
 * discoveries can be counted under a null setting. The constructor runs the whole path:
 * simulate_nonch_proteins_simple builds the data, init_empire stores an EmpiRe under the
 * condition-pair key, and the loop adds one TPairSubsetInfo per gene to tpivec before
 * mt_correction adds FDRs.
 */
package ms.MS_EmpiReS1_0;

import empiRe.DoubleDiffResult;
import empiRe.EmpiRe;
import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Supplier;

import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.NormalDistribution;

public class SimulatePeptidesInSilico{
//simulator for peptide measurements without using XRNAseq etc...
public HashMap<String, EmpiRe> condpair2empire=new HashMap<String,EmpiRe>();
/**
 * Results of every run on this object accumulate here, and mt_correction adjusts all entries
 * gathered so far, not only the latest run.
 */
Vector<TPairSubsetInfo> tpivec=new Vector<TPairSubsetInfo>();
SimulatePeptidesInSilico(int peps_iso_1,int peps_iso_2, int num_prots, int num_rep1,int num_rep2){
	simulate_nondiffsplice_proteins_all_in_silico(peps_iso_1,peps_iso_2,num_prots,num_rep1,num_rep2);
}
public void simulate_nondiffsplice_proteins_all_in_silico(int peps_iso1, int peps_iso2, int num_prots,int num_rep1,int num_rep2){
	// For example, 3 and 2 peptides with 4 and 5 replicates give pep3vs2_rep4vs5; a second run
	// with the same arguments replaces the stored EmpiRe.
	String condpair=String.format("pep%dvs%d_rep%dvs%d",peps_iso1,peps_iso2,num_rep1,num_rep2);
	
	HashMap<Measurement, Vector<Measurement>> gene2meas=simulate_nonch_proteins_simple(num_rep1,num_rep2,peps_iso1,peps_iso2,num_prots);
	init_empire(condpair,gene2meas);
	int count_genes=0;
	EmpiRe e=this.condpair2empire.get(condpair);
	for (Measurement gene:this.condpair2empire.get(condpair).data.keySet()){
		Vector<Measurement> peps=e.data.get(gene);
		// Each id ends in the group digit written by the simulator, so 7_3_1 goes to group 2 and
		// 7_0_0 to group 1.
		Vector<Measurement> isovec1=ObjectGetter.filter(peps,_e->_e.getId().endsWith("0"));
		Vector<Measurement> isovec2=ObjectGetter.filter(peps,_e->_e.getId().endsWith("1"));
		TPairSubsetInfo tpi=new TPairSubsetInfo();
		isovec1=ObjectGetter.sort(isovec1,_e->_e.fc);
		isovec2=ObjectGetter.sort(isovec2,_e->_e.fc);
		
		Vector<Measurement> m1_main=ClusterPepsInProt.find_main_cluster(isovec1, e,0.05); 
		Vector<Measurement> m2_main=ClusterPepsInProt.find_main_cluster(isovec2, e,0.05);
		tpi.frac_maxclust1=m1_main.size()/(double)isovec1.size();
		tpi.frac_maxclust2=m2_main.size()/(double)isovec2.size();
		
		tpi.median_fcfc_maxclust1=Math.pow(2,Math.abs(ClusterPepsInProt.assess_median_fcdiff(m1_main,isovec1,e)));
		tpi.median_fcfc_maxclust2=Math.pow(2,Math.abs(ClusterPepsInProt.assess_median_fcdiff(m2_main,isovec2,e)));
		tpi.pepmeas_t1t2=UPair.createU(isovec1,isovec2);
		tpi.gene=gene.getId();
		tpi.distinct_pepnums=UPair.createU(isovec1.size(),isovec2.size());
		tpi.t1=peps_iso1+"iso 1";
		tpi.t2=peps_iso2+"iso 2";
		tpi.sub1="t1";
		tpi.sub2="t2";
		tpi.condpair=condpair;
		this.tpivec.add(tpi);
		DoubleDiffResult ddr=e.getDoubleDiffResult(ObjectGetter.map(tpi.pepmeas_t1t2.getFirst(),_e->_e.getId()), ObjectGetter.map(tpi.pepmeas_t1t2.getSecond(),_e->_e.getId()));
		
		tpi.mean_fcfc=Math.pow(2,Math.abs(ddr.medianFCFC));
		// The test p-value is kept only when, in each group, the main cluster holds over 70% of
		// the peptides or its spread is at most the overall fold-change ratio; otherwise 1 is
		// stored so the gene is never called.
		if ((tpi.frac_maxclust1>0.7 || tpi.median_fcfc_maxclust1<=tpi.mean_fcfc) && (tpi.frac_maxclust2>0.7 || tpi.median_fcfc_maxclust2<=tpi.mean_fcfc)){
			tpi.method2pval.put("native",ddr.pval);
		}else{
			tpi.method2pval.put("native",1d);
		}
		System.out.printf("gene %d of %d\n",count_genes,gene2meas.size());
		count_genes++;
		
	}
	TMapHelpFuns.mt_correction(this.tpivec);
	
}

public HashMap<Measurement,Vector<Measurement>> simulate_nonch_proteins_simple(int nrep1, int nrep2,int npep1,int npep2, int nprot){
//simulate a bunch completely independent non-chimeric protein/peptides to test FDR
	HashMap<Measurement,Vector<Measurement>> gene2meas=new HashMap<Measurement,Vector<Measurement>>();
	NormalDistribution nd1=new NormalDistribution(0,2);
	// Every replicate intensity is drawn independently as 1000 times 2 raised to a normal(0, sd 2)
	// sample, and both conditions use the same law.
	Supplier<Double> sup=()->1000*(Math.pow(2, nd1.sample())); //rnaseq-like distribution
	Function<Integer,Vector<Double>> repgen1=_n->ObjectGetter.mapIndex(_n, _i->sup.get());
	for (int prot:IteratorUtils.rangev(nprot)){
		Measurement gene=new Measurement("gene"+prot,null,null);
		double fc=0;
		for(int isonum:IteratorUtils.rangev(npep1+npep2)){
			// The first npep1 peptides get group 0 and the rest group 1; with npep1=3 and npep2=2,
			// indices 0-2 get 0 and 3-4 get 1.
			int i=isonum<npep1?0:1;
			Vector<Double> v1=repgen1.apply(nrep1);
			Vector<Double> v2=repgen1.apply(nrep2);
		
			Measurement pepmes=new Measurement(String.format("%d_%d_%d", prot,isonum,i), v1, v2);
			MapBuilder.updateV(gene2meas, gene, pepmes);
		}
	}
	return gene2meas;
}
public void init_empire(String condpair,HashMap<Measurement,Vector<Measurement>> gene2meas){
	EmpiRe e=new EmpiRe(gene2meas, 12, false);
	this.condpair2empire.put(condpair, e);
}

}
