/*
 * Attaches RNA-seq differential splicing results and per-sample equivalence-class read counts to
 * TPairSubsetInfo records. extend_tpsi_w_rnaseq groups the records by gene and hands them to
 * read_diffsplic_infos, which reads a tab-separated table, turns each row's two isoform groups
 * into coding protein id sets and offers them to the gene's records in turn through
 * add_rni_to_tpi, storing an RNATPairInfo in the first matching record's rti field.
 * add_intensities then reads a counts file and, via add_intens_to_rni, adds per-condition
 * intensities to rti, creating it for records without a splicing match. The splicing pass must run
 * first, since add_rni_to_tpi replaces any existing rti and would drop intensities already stored.
 */
package ms.MS_EmpiReS1_0;

import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.StringUtils;

public class AddRNAInfos {

	public static void extend_tpsi_w_rnaseq(File diffsplic_results, Vector<TPairSubsetInfo> tpivec, IsoformRegionGetter irg){
		// Records are keyed by their gene field, so one table row can only reach records of the
		// same gene.
		HashMap<String, Vector<TPairSubsetInfo>> gene2tpivec = ObjectGetter.buildMultiMapV(tpivec, tpi->tpi.gene, tpi->tpi);
		read_diffsplic_infos(diffsplic_results, gene2tpivec, irg);
	}
	public static void read_diffsplic_infos(File diffsplic_results, HashMap<String, Vector<TPairSubsetInfo>> gene2tpivec, IsoformRegionGetter irg){
		FileUtils.HeaderedReader hr_init = new FileUtils.HeaderedReader("\t").add("gene").add("diffsplic.most.signif.test").add("diffsplic.fdr").add("diffsplic.difflog2fc")
				.add("diffsplic.f1.log2fc").add("diffsplic.f2.log2fc");
		Iterator<FileUtils.HeaderedReader> hr = FileUtils.getHrIterator(diffsplic_results, hr_init);
		while (hr.hasNext()){
			FileUtils.HeaderedReader hread = hr.next();
			String gene = hread.getString("gene");
			Vector<TPairSubsetInfo> tpivec = gene2tpivec.get(gene);
			if (tpivec==null) continue;
			// Records are ordered by their "native" p-value, and the position in this order is
			// what gets stored as tpi_rank.
			tpivec = ObjectGetter.sort(tpivec, tpi->{return tpi.method2pval.get("native");}, false);
			// The test name holds two dot-separated isoform groups joined by "_VS_"; for example
			// "exclA.B_VS_mergedC" becomes ["A.B", "C"].
			String [] eqclasses_both_sides = hread.getString("diffsplic.most.signif.test").replace("excl", "").replace("merged", "").split("_VS_");
			// A name without "_VS_" gives a single side and nothing to compare.
			if (eqclasses_both_sides.length==1) continue;
			MultiIsoformRegion mir = irg.getRegionById(gene);
			// Isoforms missing from iso2coding map to null and are dropped; the set also merges
			// isoforms sharing one protein.
			HashSet<String> rni_protids1 = lmu.utils.ObjectGetter.filterToSet(lmu.utils.ObjectGetter.map(eqclasses_both_sides[0].split("\\."),isoform->mir.iso2coding.get(isoform)),
					protid->(protid!=null));
			HashSet<String> rni_protids2 = lmu.utils.ObjectGetter.filterToSet(lmu.utils.ObjectGetter.map(eqclasses_both_sides[1].split("\\."),isoform->mir.iso2coding.get(isoform)),
					protid->(protid!=null));
			// If either side has no coding protein, no record can be matched.
			if (rni_protids1.size()==0 | rni_protids2.size()==0) continue;
			
			// Records are tried in sorted order and the loop stops at the first match, so a row is
			// attached to at most one record, the best-ranked one that fits.
			for (int tpi_rank:lmu.utils.ObjectGetter.mapIndex(tpivec.size(), i->i)){
				TPairSubsetInfo tpi = tpivec.get(tpi_rank);
				boolean match_found = add_rni_to_tpi(tpi, rni_protids1, rni_protids2, gene, hread.getDbl("diffsplic.fdr"), 
						hread.getDbl("diffsplic.difflog2fc"), hread.getDbl("diffsplic.f1.log2fc"), hread.getDbl("diffsplic.f2.log2fc"), tpi_rank);
				if (match_found) break;
			}
		}
	}
	public static boolean add_rni_to_tpi(TPairSubsetInfo tpi_reference, HashSet<String> rni_protids1, HashSet<String> rni_protids2,
			String gene, double fdr, double diff_log2fcfc, double fc_t1, double fc_t2, int tpi_rank){
		// can be inversed, will automatically be inversed in this case
		RNATPairInfo rninf = new RNATPairInfo();
		rninf.tpi_rank=tpi_rank;
		rninf.gene=gene;
		// For example sides {A,B} and {A} give "union"/"excl1", while {A} and {B} give
		// "excl1"/"excl2".
		rninf.sub1 = rni_protids1.containsAll(rni_protids2) ? "union" : "excl1";
		rninf.sub2 = rninf.sub1.equals("union") ? "excl1" : "excl2";
		rninf.fdr = fdr;
		// the labels as they read with the sides swapped
		String swapped_sub1 = rni_protids2.containsAll(rni_protids1) ? "union" : "excl1";
		String swapped_sub2 = swapped_sub1.equals("union") ? "excl1" : "excl2";
		
		// The reference sides are comma-separated protein id lists.
		HashSet<String> protids_reference_1 = lmu.utils.ObjectGetter.mapToSet(tpi_reference.t1.split(","), protid->protid);
		HashSet<String> protids_reference_2 = lmu.utils.ObjectGetter.mapToSet(tpi_reference.t2.split(","), protid->protid);
		// Containment, not equality: the reference sides may hold more proteins than the RNA
		// sides, but the union/excl labels must agree exactly.
		if (protids_reference_1.containsAll(rni_protids1) && protids_reference_2.containsAll(rni_protids2)
				&& tpi_reference.sub1.equals(rninf.sub1) && tpi_reference.sub2.equals(rninf.sub2)){
			rninf.inverted=false;
			rninf.diff_log2fcfc=diff_log2fcfc;
			// Only ids starting with "ENS" are kept, sorted and comma-joined, and this string is
			// what add_intens_to_rni compares equivalence classes against.
			rninf.t1 = StringUtils.join(",", ObjectGetter.sort(ObjectGetter.filter(ObjectGetter.toVector(rni_protids1), protid->protid.startsWith("ENS"))));
			rninf.t2 = StringUtils.join(",", ObjectGetter.sort(ObjectGetter.filter(ObjectGetter.toVector(rni_protids2), protid->protid.startsWith("ENS"))));
			rninf.fc_t1 = fc_t1;
			rninf.fc_t2 = fc_t2;
			tpi_reference.rti=rninf;
			return true;
		} else if (protids_reference_2.containsAll(rni_protids1) && protids_reference_1.containsAll(rni_protids2) 
				&& tpi_reference.sub1.equals(swapped_sub1) && tpi_reference.sub2.equals(swapped_sub2)){
			rninf.inverted=true;
			// In the swapped case the difference is negated and the fold changes and labels swap,
			// so all values read in the reference record's orientation.
			rninf.diff_log2fcfc=-diff_log2fcfc;
			rninf.t2 = StringUtils.join(",", ObjectGetter.sort(ObjectGetter.filter(ObjectGetter.toVector(rni_protids1), protid->protid.startsWith("ENS"))));
			rninf.t1 = StringUtils.join(",", ObjectGetter.sort(ObjectGetter.filter(ObjectGetter.toVector(rni_protids2), protid->protid.startsWith("ENS"))));
			rninf.fc_t1 = fc_t2;
			rninf.fc_t2 = fc_t1;
			rninf.sub1 = swapped_sub1;
			rninf.sub2 = swapped_sub2;
			
			tpi_reference.rti=rninf;
			
			return true;
		} else return false;
	}
	public static void add_intensities(File eqclass_counts, HashMap<String, TPairSubsetInfo> gene2tpsi, Vector<String> samplenames, IsoformRegionGetter irg){
		FileUtils.ClosableIterator<String> c_it = FileUtils.getLineIterator(eqclass_counts);
		while (true){
			// Each record starts with a line ">gene<TAB>isoform,isoform,..."; the ">" is stripped
			// to get the gene id.
			String[] gene_and_eqclasses = c_it.next().split("\t");
			String gene = gene_and_eqclasses[0].replace(">", "");
			String[] eqclasses = gene_and_eqclasses[1].split(",");
			
			TPairSubsetInfo tpi = gene2tpsi.get(gene);
			if (tpi!=null){
				String eqclass = gene_and_eqclasses[1];
				// The line after the header holds the counts, with a label first and then one
				// value per sample.
				String[] reads = c_it.next().split("\t");
				// The "TOTAL" class is read past but not stored.
				if (!eqclass.equals("TOTAL")){
					irg.getRegionById(gene);
					// The class's isoforms become a sorted, comma-joined list of their non-null
					// coding proteins, matching the format of the t1/t2 strings.
					Vector<String> sorted_protids = ObjectGetter.sort(ObjectGetter.filter(ObjectGetter.mapToSet(eqclasses, isoform->irg.getRegionById(gene).iso2coding.get(isoform)), protid->(protid!=null)));
					String eqclass_protform = StringUtils.join(",", sorted_protids);
					add_intens_to_rni(tpi, eqclass_protform, reads, samplenames);
				}
			}
			// The check comes after each record is processed, so the last record in the file is
			// still handled.
			if (!c_it.hasNext()) break;
		}
	}
	public static void add_intens_to_rni(TPairSubsetInfo tpi_reference, String eqclass, String[] reads, Vector<String> samplenames){
		
		if (tpi_reference.rti!=null){
			if (tpi_reference.rti.t1.equals(eqclass)){
				tpi_reference.rti.t1=eqclass;
				// reads[index+1] skips the leading label, and each value is filed under the second
				// dot-separated part of its sample name, so "s1.ctrl.2" goes under "ctrl".
				ObjectGetter.applyIndex(reads.length-1, index->MapBuilder.updateV(tpi_reference.rti.t1_cond2intens, samplenames.get(index).split("\\.")[1], Double.parseDouble(reads[index+1])));
			} if (tpi_reference.rti.t2.equals(eqclass)){
				tpi_reference.rti.t2=eqclass;
				ObjectGetter.applyIndex(reads.length-1, index->MapBuilder.updateV(tpi_reference.rti.t2_cond2intens, samplenames.get(index).split("\\.")[1], Double.parseDouble(reads[index+1])));
			}
		} else {
			boolean first_matches = tpi_reference.t1.equals(eqclass);
			// Without an existing rti, only a class matching one of the record's own sides creates
			// one.
			if (!(first_matches || tpi_reference.t2.equals(eqclass))) return;
			tpi_reference.rti = new RNATPairInfo();
			tpi_reference.rti.t1=tpi_reference.t1; tpi_reference.rti.t2=tpi_reference.t2;
			// When the class equals both sides, only t1 receives the intensities.
			if (first_matches){
				tpi_reference.rti.t1=eqclass;
				ObjectGetter.applyIndex(reads.length-1, index->MapBuilder.updateV(tpi_reference.rti.t1_cond2intens, samplenames.get(index).split("\\.")[1], Double.parseDouble(reads[index+1])));
			} else {
				tpi_reference.rti.t2=eqclass;
				ObjectGetter.applyIndex(reads.length-1, index->MapBuilder.updateV(tpi_reference.rti.t2_cond2intens, samplenames.get(index).split("\\.")[1], Double.parseDouble(reads[index+1])));

			}
		}
	}
}
