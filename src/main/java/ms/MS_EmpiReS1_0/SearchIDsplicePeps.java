package ms.MS_EmpiReS1_0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The results of a search for peptides that identify splicing (IDsplice), per condition pair:
 * the genes it flags and, per gene, the pairs of peptide sequences that conflict.
 */
public class SearchIDsplicePeps {
	HashMap<String,HashSet<String>> condpair2splicegenes=new HashMap<String,HashSet<String>>();
	HashMap<String,HashMap<String,HashSet<Vector<String>>>> condpair2gene2conflictpairs=new HashMap<String,HashMap<String,HashSet<Vector<String>>>>();
}
