/*
 * Builds and shows a gene-structure plot for one comparison of peptide subsets in a gene.
 * visualize looks up the gene, uses get_isos to find the isoforms each subset's peptides all
 * share, and drops transcripts whose region vectors are identical. It then adds the isoforms of
 * conflicting peptides, colours transcripts and peptides per subset, shows the frame and can save
 * it as a PNG. The shared GenomicPeptideVisualization is given the gene first, then transcript
 * colours and peptides, and plot is called last. show_allquant_peps draws a plain peptide set in
 * grey on the same kind of plot.
 */
package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;
import genome.GenomicPeptideVisualization;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.ColorPalettes;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;

public class VisualizeIsoforms {

	public static void visualize(
			TPairSubsetInfo tpi, 
			IsoformRegionGetter irg,
			SearchIDsplicePeps sips,
			GenomicPeptidOme gpo, 
			GenomicPeptideVisualization gpv,
			File example_outdir){
		System.out.printf(
				"\nvisualizing isoforms for gene %s \t %s vs %s\n", 
				tpi.gene,
				tpi.sub1,
				tpi.sub2);
		MultiIsoformRegion gene = irg.getRegionById(tpi.gene);
		Set<String> isos1 = 
				get_isos(tpi.pepmeas_t1t2.getFirst(),gpo,gene);
		Set<String> isos2 = 
				get_isos(tpi.pepmeas_t1t2.getSecond(),gpo,gene);
		// A third isoform set is computed only when t3 exists and the comparison is not pairwise;
		// otherwise an empty set is used, so the union and removal steps below see just two
		// subsets.
		Set<String> isos3 = 
				tpi.t3!=null && !tpi.pairwise
					? 
				get_isos(tpi.remaining_eqclass_peps,gpo,gene) 
					: 
				ObjectGetter.toSet(new HashSet<>());
		// Keys are subset names, so if sub3 is null the third entry sits under a null key, and a
		// repeated name overwrites the earlier set. The intersection below is computed only when
		// subsets are literally named "excl1" and "excl2".
		HashMap<String,Set<String>> set2isos = new HashMap<>();
			set2isos.put(tpi.sub1,isos1);
			set2isos.put(tpi.sub2,isos2);
			set2isos.put(tpi.sub3,isos3);
			//add subsets with intersecting transcripts to map
			// key: #) subset name, value: transcripts to highlight
		Set<String> all_isoforms = 
				SetInfo.union(isos1,isos2,isos3);
			//get union to update isos if two transcripts 
			// map to identical rnvec
		// remove isoforms with identical reg vec 
		// (this is necessary for the gene structure plot), 
		// because these transcripts can not be distinguished 
		// in these plot
		remove_identical_regvec_transcripts(
				isos1,
				isos2,
				all_isoforms,
				gene);
		//update isos_intersect again
		Set<String> intersect_isoforms = 
			set2isos.containsKey("excl1")
			&&
			set2isos.containsKey("excl2")
				?
			SetInfo.intersect(
					set2isos.get("excl1"),
					set2isos.get("excl2"))
				: 
			new HashSet<>();
		//get transcripts of conflicting peptides
		HashSet<Vector<String>> conflicpeps =
				!sips.condpair2gene2conflictpairs
						.containsKey(tpi.condpair)
				? null
				: sips.condpair2gene2conflictpairs
					.get(tpi.condpair)
					.get(tpi.gene);
		// Both sets start empty, so the colouring and peptide steps below work unchanged when the
		// condition pair has no conflict pairs.
		HashSet<String> merged_conflictpeps = 
				new HashSet<>();
		HashSet<String> conflict_isoforms =
				new HashSet<>();
		if(conflicpeps!=null){
			// Each conflict entry is a vector of peptide sequences; joining them gives one set of
			// distinct conflicting peptides.
			merged_conflictpeps = 
					ObjectGetter.toSet(
					VectorUtils.join(conflicpeps));
			ObjectGetter.apply(
				merged_conflictpeps, 
				_e -> {
					// Only the first genomic mapping of a peptide is used; its comma-separated
					// coding ids are turned into isoform ids through coding2iso.
					GenomicPeptide rr = 
							gpo.pep2regs.get(_e)
							.iterator().next();
					ObjectGetter.apply(
						rr.protid.split(","),
						_a -> conflict_isoforms
								.add(
								gene.coding2iso.get(_a)));
				});
			//subtract isoforms shown in other plots
			ObjectGetter.apply(
				all_isoforms,
				_e -> conflict_isoforms.remove(_e));
		}
		
		//update gene
		gpv.setGene(
				gene,
				_e -> 
				all_isoforms.contains(_e)
				||
				conflict_isoforms.contains(_e));
		// Isoforms that fall in both excl sets keep the default colour, and a subset named "union"
		// does not recolour its transcripts.
		if(!tpi.sub1.equals("union"))
			ObjectGetter.apply(
				SetInfo.minus(isos1,intersect_isoforms), 
				_e -> gpv.setCodingTrColor(
						_e,
						HelpFuns_MS_EmpiReS.subset2col
							.get(tpi.sub1)));
		if(!tpi.sub2.equals("union"))
			ObjectGetter.apply(
				SetInfo.minus(isos2,intersect_isoforms), 
				_e -> gpv.setCodingTrColor(
						_e,
						HelpFuns_MS_EmpiReS.subset2col
							.get(tpi.sub2)));
		if(tpi.sub3!=null){
			if(!tpi.sub3.equals("union"))
				ObjectGetter.apply(
					SetInfo.minus(isos3,intersect_isoforms), 
					_e -> gpv.setCodingTrColor(
							_e,
							HelpFuns_MS_EmpiReS.subset2col
								.get(tpi.sub3)));
		}
		//update peptides
		HashSet<String> peps1 = 
				ObjectGetter.mapToSet(
					tpi.pepmeas_t1t2.getFirst(),
					_e -> HelpFuns_MS_EmpiReS.get_sequence(_e));
		HashSet<String> peps2 = 
				ObjectGetter.mapToSet(
					tpi.pepmeas_t1t2.getSecond(),
					_e -> HelpFuns_MS_EmpiReS.get_sequence(_e));
		HashSet<String> peps3 = 
				ObjectGetter.mapToSet(
					tpi.remaining_eqclass_peps,
					_e -> HelpFuns_MS_EmpiReS.get_sequence(_e));
		// Each peptide is placed by the first genomic region stored for its sequence, and it takes
		// the colour of its subset.
		gpv.addPeptides(
			tpi.sub1,
			ObjectGetter.map(
				peps1,
				_p -> ObjectGetter.toVector(gpo.pep2regs.get(_p)).get(0)),
			HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub1),
			true);
		gpv.addPeptides(
			tpi.sub2,
			ObjectGetter.map(
				peps2,
				_p -> ObjectGetter.toVector(gpo.pep2regs.get(_p)).get(0)),
			HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub2),
			true);
		if(tpi.sub3!=null)
			gpv.addPeptides(
				tpi.sub3,
				ObjectGetter.map(
					peps3,
					_p -> ObjectGetter.toVector(gpo.pep2regs.get(_p)).get(0)),
				HelpFuns_MS_EmpiReS.subset2col.get(tpi.sub3),
				true);
		// Conflicting peptides are drawn in one fixed palette colour, and only if there are any.
		if(merged_conflictpeps.size()>0)
			gpv.addPeptides(
					"conflict", 
					ObjectGetter.map(
							merged_conflictpeps,
							_pep -> gpo.pep2regs.get(_pep).iterator().next()), 
					ColorPalettes.Set1[3],
					true);
		// The frame is shown at 800x600 before its combined image is taken for saving.
		ZoomedMultiPicPlaneFrame zmmp = gpv.plot();
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.
			setVisible(true);
		// Images go into a subfolder named after the condition pair, which is created if missing,
		// as <gene>_isoforms.png.
		if(example_outdir!=null){
			example_outdir = 
					new File(example_outdir,String.format(
							"/%s",
							tpi.condpair));
			if(!example_outdir.exists())
				example_outdir.
					mkdirs();
			BufferedImage bim = 
					zmmp.
						getCombinedImage();
			ImageUtils.
				saveImage(
						bim, 
						new File(example_outdir,String.format(
								"%s_isoforms.png",
								tpi.gene)));
		}
	}
	
	/**
	 * Maps each measurement's sequence to its first genomic peptide, turns its coding ids into
	 * isoform ids, and intersects these sets across all peptides. For example, peptide A in
	 * {T1,T2} and peptide B in {T2,T3} give {T2}.
	 */
	public static Set<String> get_isos(
			Vector<Measurement> measv,
			GenomicPeptidOme gpo,
			MultiIsoformRegion gene
			){
		Vector<GenomicPeptide> gpv1 =
				ObjectGetter.map(
					measv,
					_p -> gpo.pep2regs
							.get(HelpFuns_MS_EmpiReS.get_sequence(_p))
							.iterator()
							.next());
		Set<String> isos1 = 
				new HashSet<>();
		Vector<Set<String>> idsets = 
				ObjectGetter.map(
					gpv1,
					_e -> 
						ObjectGetter.mapToSet(
								_e.protid.split(","),
								_a->gene.coding2iso.get(_a)));
		//isoforms shared by all peptides
		isos1 = 
				SetInfo.
					intersect(idsets);
		return isos1;
	}
	
	/**remove isoforms with identical region
	* vector.
	* 
	* @param iso1
	* @param iso2
	* @param all_isoforms
	* @param genereg
	*/
	public static void remove_identical_regvec_transcripts(
			Set<String> iso1,
			Set<String> iso2,
			Set<String> all_isoforms,
			MultiIsoformRegion genereg){
			// With remove_both false, only the first-listed transcript of each identical group is
			// dropped from each subset. For example, [T1,T2] sharing one vector leaves T2.
			remove_identical_regvec_transcripts(iso1, genereg,false);
			remove_identical_regvec_transcripts(iso2, genereg,false);
			// The caller's union is cut to the reduced sets before transcripts that share a region
			// vector are removed from it entirely.
			all_isoforms.retainAll(SetInfo.union(iso1, iso2));
		// In the union, every transcript of a group that shares a region vector is removed.
		remove_identical_regvec_transcripts(
				all_isoforms, 
				genereg,
				true);
	}
	
	/**
	 * Groups the given isoforms by their region vector in genereg, prints every group with two or
	 * more members and removes transcripts from the passed set in place. Looping over the map
	 * rather than the set lets removal happen while iterating.
	 */
	public static void remove_identical_regvec_transcripts(
			Set<String> isoforms,
			MultiIsoformRegion genereg,
			Boolean remove_both){
		HashMap<RegionVector,Vector<String>> rvec2iso =
				new HashMap<>();
		ObjectGetter.apply(
			isoforms,
			_e -> MapBuilder.updateV(
				rvec2iso, 
				genereg.isoforms.get(_e), 
				_e));
		for(RegionVector rv:rvec2iso.keySet()){
			if(rvec2iso.get(rv).size()<2)
				continue;
			System.out.printf(
					"TRANSCRIPTS MAPPING TO SAME REGVEC, REMOVE FROM PLOT:\n");
			ObjectGetter.apply(
				rvec2iso.get(rv),
				_e -> System.out.printf(
						"%s\n",_e));
			if(remove_both){
				ObjectGetter.apply(
					rvec2iso.get(rv),
					_e -> isoforms.remove(_e));
			}
			else{
				isoforms.remove(
					rvec2iso.get(rv).get(0));
				}
		}
	}
	
	/**
	 * Sets the gene without a transcript filter, draws every given peptide in grey under the label
	 * "allpeps" and shows the frame without saving it.
	 */
	public static void show_allquant_peps(
			TPairSubsetInfo tpi,
			HashSet<String> peps,
			IsoformRegionGetter irg,
			GenomicPeptidOme gpo,
			GenomicPeptideVisualization gpv){
		MultiIsoformRegion gene = irg.getRegionById(tpi.gene);
		gpv.setGene(gene);
		gpv.addPeptides(
			"allpeps",
			ObjectGetter.map(
				peps,
				_p -> ObjectGetter.toVector(gpo.pep2regs.get(_p)).get(0)),
			Color.GRAY, 
			true);
		ZoomedMultiPicPlaneFrame zmmp = gpv.plot();
		zmmp.setAutoSize(800, 600);
		zmmp.setSize(800, 600);
		zmmp.
			setVisible(true);
	}
	
}
