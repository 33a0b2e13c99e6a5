/*
 * Adds Benjamini-Hochberg FDRs to result vectors and picks transcripts and transcript pairs from
 * peptide mappings. mt_correction adjusts each method's p-values within one vector or separately
 * per condition pair, get_transcript2peps merges peptide sets per transcript and drops small or
 * repeated sets, and chose_maxmap_tpair scores transcript pairs of such a mapping.
 */
package ms.MS_EmpiReS1_0;

import genome.GenomicPeptide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.fdr.BenjaminiHochberg;

public class TMapHelpFuns {
public static void mt_correction(HashMap<String,Vector<TPairSubsetInfo>> condpair2tpivec){
	for (String condpair: condpair2tpivec.keySet()){
		mt_correction(condpair2tpivec.get(condpair));
	}
}
public static void mt_correction(Vector<TPairSubsetInfo> tpi_local){
	// Methods are taken from the first entry only; an empty vector makes get(0) throw.
	HashSet<String> all_methods=ObjectGetter.toSet(tpi_local.get(0).method2pval.keySet());
	for (String method:all_methods){
		// The setter receives each entry paired with its adjusted value and stores it as that
		// method's FDR.
		BenjaminiHochberg.adjust_pvalues(tpi_local,_e->_e.method2pval.get(method),_e->_e.getFirst().method2FDR.put(method, _e.getSecond()));
	}
	
}
public static HashMap<String,Vector<GenomicPeptide>> get_transcript2peps(HashMap<String,Vector<GenomicPeptide>> transcriptids2peps){
//matches transcript to peptide-template
//a transcript's peptide set must not equal the set of an already chosen transcript
//a transcript must have at least 2 peptides
	HashMap<String,HashSet<GenomicPeptide>> transcript2peps=new HashMap<String,HashSet<GenomicPeptide>>();
	for (String transcriptids:transcriptids2peps.keySet()){
		Vector<GenomicPeptide> peps=transcriptids2peps.get(transcriptids);
		// Each transcript collects the union over all keys naming it, e.g. A,B->{p1,p2} and
		// B->{p3} give A={p1,p2} and B={p1,p2,p3}.
		for (String transcript:transcriptids.split(",")){
			if (!transcript2peps.containsKey(transcript)){
				transcript2peps.put(transcript, new HashSet<GenomicPeptide>());
			}
			transcript2peps.get(transcript).addAll(peps);
		}
		
	}
	HashMap<String,Vector<GenomicPeptide>> res=new HashMap<String,Vector<GenomicPeptide>>();
	HashSet<Vector<GenomicPeptide>> contained_peps=new HashSet<Vector<GenomicPeptide>>();
	Vector<String> sorted_transcripts=ObjectGetter.sort(ObjectGetter.toVector(transcript2peps.keySet()));
	// Alphabetical order decides which transcript keeps a repeated peptide set: if A and B both
	// hold {p1,p2}, A is kept and B dropped.
	for (String transcript:sorted_transcripts){
		Vector<GenomicPeptide> peps_t=ObjectGetter.toVector(transcript2peps.get(transcript));
		//if unique peptide set and at least 2 peptides per transcript
		if (peps_t.size()>=2 && !equal_peps(peps_t,contained_peps)){
			contained_peps.add(peps_t);
			res.put(transcript, peps_t);
		}	
	}

return res;
}
public static boolean equal_peps(Vector<GenomicPeptide> peps,HashSet<Vector<GenomicPeptide>> contained_peps){
	for (Vector<GenomicPeptide> gp:contained_peps){
		if (gp.equals(peps)){
			return true;
		}
	}
	return false;
	
}
public static UPair<String> chose_maxmap_tpair(HashMap<String,Vector<GenomicPeptide>> transcript2peps){
//chose the transcript pair with greates number of unique peptides
	HashMap<UPair<String>,Integer> tpair2minexclset=new HashMap<UPair<String>,Integer>();
	for (UPair<String> tpair:ObjectGetter.getPairs(ObjectGetter.toVector(transcript2peps.keySet()),true)){
		SetInfo<GenomicPeptide> si=new SetInfo<GenomicPeptide>(ObjectGetter.toSet(transcript2peps.get(tpair.getFirst())),ObjectGetter.toSet(transcript2peps.get(tpair.getSecond())));
		// The score is the smaller exclusive count, so a pair ranks high only if both members have
		// many peptides the other lacks; 5 and 1 exclusive peptides score 1.
		int min=NumUtils.min(new Integer[]{si.getNumOnlyInSet1(),si.getNumOnlyInSet2()});
		tpair2minexclset.put(tpair, min);
	}
	return ObjectGetter.sort(ObjectGetter.toVector(tpair2minexclset.keySet()),_e->tpair2minexclset.get(_e),true).get(0);
}

}
