package ms.MS_EmpiReS1_0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;

public class TPIGeneMapping {
public static Vector<TPairSubsetInfo> filter_tpivec_to_singlegene(Vector<TPairSubsetInfo> tpivec, Boolean prefer_splicepeps){
	return filter_tpivec_to_singlegene(tpivec,prefer_splicepeps,true);
}
/**
 * Keeps one tpi per condpair and gene, then recomputes the FDR among only the kept tpis of each
 * condpair.
 */
public static Vector<TPairSubsetInfo> filter_tpivec_to_singlegene(Vector<TPairSubsetInfo> tpivec, Boolean prefer_splicepeps,Boolean consfilt){
	//chose the splicing event (tpi) with lowest mt-corrected pval (median fcfc)
	Vector<TPairSubsetInfo> res=new Vector();
	//filter criterion, also requiring at least two measurements per sample
	ObjectGetter.Filterer<TPairSubsetInfo> filt_cons=_e->(!consfilt || ((_e.frac_maxclust1>0.7 || _e.median_fcfc_maxclust1<_e.mean_fcfc) && (_e.frac_maxclust2>0.7 || _e.median_fcfc_maxclust2<_e.mean_fcfc)) || (_e.splicpeps!=null))
			&& !_e.mean_fcfc.isNaN() && Math.min(_e.pepmeas_t1t2.getFirst().size(),_e.pepmeas_t1t2.getSecond().size())>1;
	HashMap<String,HashMap<String,Vector<TPairSubsetInfo>>> cond2gene2tpivec=new HashMap();
	ObjectGetter.apply(tpivec, _e->MapBuilder.updateMMV(cond2gene2tpivec, _e.condpair,_e.gene, _e));
	for (String cond:cond2gene2tpivec.keySet()){
		Vector<TPairSubsetInfo> tpiv_local=new Vector<TPairSubsetInfo>();
	for (String gene:cond2gene2tpivec.get(cond).keySet()){
		Vector<TPairSubsetInfo> tpiv_unfilt=cond2gene2tpivec.get(cond).get(gene);
		// Ordered by native p-value among those passing filt_cons. The first entry, after the
		// optional splice-peptide preference, is the one kept.
		Vector<TPairSubsetInfo> tpiinf=ObjectGetter.sort(ObjectGetter.filter(tpiv_unfilt, filt_cons), _e->_e.method2pval.get("native"), false);		
		if (tpiinf.size()==0){
			continue;
		}
		Vector<TPairSubsetInfo> tpinf_splicpep=ObjectGetter.filter(tpiinf,_e->_e.splicpeps!=null);
		// Splice-peptide tpis replace the list only if at least one exists. The filter keeps the
		// order, so the p-value ranking still holds.
		if (tpinf_splicpep.size()>0 && prefer_splicepeps){
			tpiinf=tpinf_splicpep;
		}
		TPairSubsetInfo tpi_fin=tpiinf.get(0);
		// This removes tpi_fin from tpiv_unfilt, which is the vector held in cond2gene2tpivec.
		add_remaining_eqclass(tpi_fin,tpiv_unfilt);
		tpiv_local.add(tpi_fin);
		
		res.add(tpi_fin);
	}
	// Overwrites method2FDR of the kept tpis with values corrected only over this condpair's
	// selection.
	TMapHelpFuns.mt_correction(tpiv_local);
	}
	return res;
}

public static void add_remaining_eqclass(TPairSubsetInfo tpi_fin,Vector<TPairSubsetInfo> tpis_gene){
//find another tpi of the gene that shares exactly one transcript with tpi_fin and whose other transcript
//covers the proteins of tpi_fin's pair; its peptides become the remaining eqclass peptides
	Vector<HashSet<String>> prots_tpi=ObjectGetter.toVector(new HashSet[]{ObjectGetter.toSet(tpi_fin.t1.split(",")),ObjectGetter.toSet(tpi_fin.t2.split(","))});
	//the smaller transcript has the greater chance of being contained in the equivalence class
	prots_tpi=ObjectGetter.sort(prots_tpi, _e->_e.size(),true);
	//code for union or excl2: union of the smallest two transcripts
	HashSet<String> union_eqs=ObjectGetter.toSet(SetInfo.union(prots_tpi.get(0),prots_tpi.get(1)));
	//code for (excl1), exl3 and 12 (complete)
	HashSet<String> intersect_eqs=ObjectGetter.toSet(SetInfo.minus(prots_tpi.get(0),prots_tpi.get(1)));
	// Removed so tpi_fin is not matched with itself. This changes the caller's vector.
	tpis_gene.remove(tpi_fin); 
	int max_prot_to_compare=Integer.MAX_VALUE;
	for (TPairSubsetInfo tpi:tpis_gene){
		boolean t1_same=tpi.t1.equals(tpi_fin.t1) || tpi.t1.equals(tpi_fin.t2);
		boolean t2_same=tpi.t2.equals(tpi_fin.t1) || tpi.t2.equals(tpi_fin.t2);
		//one must be the same in t1 or t2, or same term appears twice
		if ((!t1_same && !t2_same) || (t1_same && t2_same)){
			continue;
		}
		HashSet<String> prots_to_compare=t1_same?ObjectGetter.toSet(tpi.t2.split(",")):ObjectGetter.toSet(tpi.t1.split(","));
		boolean union_contained=tpi_fin.sub1.equals("union") || tpi_fin.sub2.equals("union");
		//complete set if union - subset if intersect ; complete set if complete
		if ((!union_contained && prots_to_compare.containsAll(union_eqs) || (union_contained && prots_to_compare.equals(intersect_eqs)))
				&& prots_to_compare.size()<max_prot_to_compare){
			max_prot_to_compare=prots_to_compare.size();
			tpi_fin.t3=t1_same?tpi.t2:tpi.t1;
			tpi_fin.sub3=union_contained?"excl2":"union";
			tpi_fin.remaining_eqclass_peps=tpi.pepmeas_t1t2.get(!t1_same);
			
		}
	}
}
}
