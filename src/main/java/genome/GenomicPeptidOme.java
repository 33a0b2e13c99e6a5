/*
 * Builds an index of tryptic peptides placed on genomic coordinates. It gets them either by
 * digesting each gene's coding regions (optionally adding CDSs inferred from transcripts) or by
 * reading a TSV written earlier. Each placement is keyed by (gene, region vector), and that key
 * links four maps: gene to keys, key to protein ids, key to GenomicPeptide, and sequence to
 * GenomicPeptides. Both building constructors end with initConflicts, which marks sequences seen
 * in exactly one gene and records, per key, overlapping same-gene keys that share no protein.
 * getSplicedPairs filters those conflicts by uniqueness, write emits the index as TSV, and main
 * wires command-line options into the digesting constructor.
 */
package genome;

import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filterToSet;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapToSet;
import static lmu.utils.ObjectGetter.toSet;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import lmu.utils.BufferPrintWriter;
import lmu.utils.LIntervalTree;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.Filterer;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

import protein.DigeUtils;

public class GenomicPeptidOme {

	/**
	 * Per gene id, the sorted set of its keys; a key is added only the first time it is seen.
	 */
	HashMap<String, TreeSet<Pair<String, RegionVector>>> g2peps = new HashMap<String, TreeSet<Pair<String, RegionVector>>>();
	/**
	 * protein ids per (gene, region vector) key
	 */
	TreeMap<Pair<String, RegionVector>, HashSet<String>> pep2prots = new TreeMap<Pair<String, RegionVector>, HashSet<String>>();
	/**
	 * One GenomicPeptide per key: the first peptide seen for a key is kept, and later peptides
	 * with the same key only add protein ids to pep2prots.
	 */
	public TreeMap<Pair<String, RegionVector>, GenomicPeptide> pep2gp = new TreeMap<Pair<String, RegionVector>, GenomicPeptide>();
	/**
	 * genomic peptides per peptide sequence
	 */
	public HashMap<String, HashSet<GenomicPeptide>> pep2regs = new HashMap<String, HashSet<GenomicPeptide>>();
	/**
	 * Per peptide sequence, true when all its GenomicPeptides carry the same gene; filled by
	 * initConflicts.
	 */
	HashMap<String, Boolean> is_gene_uniq = new HashMap<String, Boolean>();
	/**
	 * overlapping keys of other peptides of the same gene without shared proteins (possible splice conflicts)
	 */
	TreeMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>> gp2conflictgp = new TreeMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>>();
	int MINPEPLENGTH = 6; // filter peptides with length < MINPEPLENGTH
	int MISSED_CLEAVAGES = 1; // allow peptides with at most MISSED_CLEAVAGES
								// missed cleavage sites
	Logger log = LogConfig.getLogger();

	/**
	 * The key used by every map; two peptides with the same gene and coordinates collapse into one
	 * entry even when they come from different proteins.
	 */
	static Pair<String, RegionVector> toK(GenomicPeptide gp) {
		return Pair.create(gp.gene, gp.getRegionVector(true));
	}

	/**
	 * Defaults: no transcript conversion, peptide lengths 6 to 30, one missed cleavage.
	 */
	public GenomicPeptidOme(IsoformRegionGetter annot, GenomeSequenceExtractor gex) {
		this(annot, gex, false, 6, 30, 1);
	}

	public GenomicPeptide getGPeptide(Pair<String, RegionVector> loc) {
		return pep2gp.get(loc);
	}

	/**
	 * Minimum length in amino acids of an inferred CDS; it is compared with the covered nucleotide
	 * length times 3, so 20 means at least 60 nt.
	 */
	int MIN_CONVERTED_PROT_LENGTH = 20;
	final static String START_CODON = "ATG";

	/**
	 * builds the genomic peptideome as Gene -> RegionVector -> GenomicPeptides -> peps & prots
	 * @param annot
	 * @param gex
	 */
	public GenomicPeptidOme(IsoformRegionGetter annot, GenomeSequenceExtractor gex, boolean convert_transcripts, int min_peplength, int max_peplength, int missed_cleaveges) {
		MINPEPLENGTH = min_peplength;
		MISSED_CLEAVAGES = missed_cleaveges;
		// A one-element array, so the lambda can increment a counter that outlives each call.
		int[] count = new int[1];
		ObjectGetter.apply(annot.getRegions(), gene -> {
			// Genes on chromosomes the sequence extractor lacks contribute nothing.
			if (!gex.gotChr(gene.chr))
				return;
			if (convert_transcripts) {
				for (Map.Entry<String, RegionVector> e : gene.isoforms.entrySet()) {
					// Inferred CDSs are put into the gene's own coding map under a "conv." id and
					// linked back to their isoform in coding2iso, so the annotation objects are
					// changed.
					RegionVector cds = inferCDS(gex, gene.chr, gene.strand, e.getValue());
					if (cds == null || cds.getCoveredLength() < MIN_CONVERTED_PROT_LENGTH * 3)
						continue;
					String cdsid = "conv." + e.getKey();
					gene.coding.put(cdsid, cds);
					gene.coding2iso.put(cdsid, e.getKey());
				}

			}
			if (gene.coding.size() == 0)
				return;
			// The result is keyed by coding id, and that key is what ends up as the protein id in
			// pep2prots.
			HashMap<String, Vector<GenomicPeptide>> res = GenomicPeptide.dige(gene, gex, true, MISSED_CLEAVAGES, DigeUtils.TRYPTIC_SITES);

			if (res.size() == 0)
				return;
			for (Map.Entry<String, Vector<GenomicPeptide>> e : res.entrySet()) {
				// Terminal X is stripped first; peptides still containing X, or shorter than
				// MINPEPLENGTH or longer than max_peplength, are then dropped.
				apply(e.getValue(), pep -> pep.removeTerminalX());
				for (GenomicPeptide gp : filter(e.getValue(), pep -> pep.getPeptide().indexOf('X') < 0 && pep.getPeptide().length() >= MINPEPLENGTH && pep.getPeptide().length() <= max_peplength)) {
					Pair<String, RegionVector> key = toK(gp);
					HashSet<String> ps = pep2prots.get(key);
					// The first sighting of a key registers it in g2peps, pep2gp and pep2regs;
					// every sighting adds the protein id, so pep2prots lists all proteins yielding
					// those exact coordinates.
					if (ps == null) {
						MapBuilder.updateTS(g2peps, gene.id, key);
						pep2prots.put(key, ps = new HashSet<String>());
						pep2gp.put(key, gp);
						MapBuilder.update(pep2regs, gp.getPeptide(), gp);
					}
					ps.add(e.getKey());
				}
			}

			// Progress is logged every 100 genes that produced digests; genes returning early are
			// not counted.
			if (++count[0] % 100 != 0)
				return;
			log.info("after %s (%d-th) got %d distinct region vectors", gene.id, count[0], pep2gp.size());
		});
		log.info("start initalizing conflicts");
		// Conflicts need the complete index, so they are computed only after all genes are
		// digested.
		initConflicts();
	}

	/**
	 * Returns null for a gene id with no peptides.
	 */
	public Collection<Pair<String, RegionVector>> getPeptidesForGeneId(String geneid) {
		return g2peps.get(geneid);
	}

	public Collection<String> getPeptideSequencesForGeneId(String geneid) {
		return ObjectGetter.map(g2peps.get(geneid), p -> pep2gp.get(p).getPeptide());
	}

	public Collection<String> getGenesWithProteins() {
		return g2peps.keySet();
	}

	/**
	 * Translates the spliced transcript from its first ATG up to the first X and returns the
	 * matching part of the region vector, or null when there is no ATG. For example, start 10 with
	 * X at amino acid 50 gives end 10 + 150 = 160, which leaves out the stop codon. Without an X,
	 * end is the transcript length.
	 */
	public static RegionVector inferCDS(GenomeSequenceExtractor gex, String chr, boolean strand, RegionVector tr_rv) {

		// spliced transcript sequence, translated from the first start codon up to the first 'X'
		String tr = GenomicUtils.getSplicedSeq(chr, strand, tr_rv, gex, true);

		int start = tr.indexOf(START_CODON);
		if (start < 0)
			return null;
		String prot = GenomicUtils.translate(tr.substring(start));
		int xpos = prot.indexOf('X');
		int end = xpos < 0 ? tr.length() : start + xpos * 3;
		return tr_rv.cutLocal(start, end, !strand);
	}

	public Collection<String> getPeptides() {
		return pep2regs.keySet();
	}

	/**
	 * marks peptides as gene unique and collects, per gene, the overlapping region vectors of other peptides
	 * which are neither sub/containing peptides nor share proteins.
	 */
	void initConflicts() {
		// The tree is keyed by each region vector's outer bounds and refilled per gene, so only
		// same-gene overlaps are found.
		LIntervalTree<Pair<String, RegionVector>> itree = new LIntervalTree<Pair<String, RegionVector>>(p -> p.getSecond().getX1(), p -> p.getSecond().getX2());

		apply(pep2regs.entrySet(), e -> is_gene_uniq.put(e.getKey(), mapToSet(e.getValue(), g -> g.gene).size() == 1));

		int numRemoved = 0;

		for (String g : g2peps.keySet()) {
			TreeSet<Pair<String, RegionVector>> h = g2peps.get(g);
			itree.clear();
			apply(h, p -> itree.add(p));

			for (Pair<String, RegionVector> p : h) {
				// remove sub/containing vectors
				String pepseq = pep2gp.get(p).getPeptide();
				Vector<Pair<String, RegionVector>> v = filter(itree.getIntersecting(p), other -> !other.equals(p));
				// A candidate counts as sub/containing only when one sequence contains the other
				// and one region vector is a subvector of the other; these are nested peptides,
				// not conflicts.
				HashSet<Pair<String, RegionVector>> suborcontaining = filterToSet(v, cand -> {
					String check_pepseq = pep2gp.get(cand).getPeptide();
					if (!check_pepseq.contains(pepseq) && !pepseq.contains(check_pepseq))
						return false;
					return cand.getSecond().isSubVector(p.getSecond(), false) || p.getSecond().isSubVector(cand.getSecond(), false);
				});
					
				if (suborcontaining.size() != 0) {
					numRemoved += suborcontaining.size();
					if (log.isTraceEnabled()) {
						BufferPrintWriter bpw = new BufferPrintWriter();
						bpw.printf("exclude sub/containing for %s (%s):\n", p, pep2gp.get(p).getPeptide());
						for (Pair<String, RegionVector> sub : suborcontaining) {
							bpw.printf("\t%s :: %s\n", sub, pep2gp.get(sub).getPeptide());
						}
						log.info(bpw.getBuffer());
					}
					v = filter(v, cand -> !suborcontaining.contains(cand));
				}

				if (v.size() == 0)
					continue;
				HashSet<String> p1 = pep2prots.get(p);
				// remove all with common proteins
				Vector<Pair<String, RegionVector>> v2 = filter(v, cand -> SetInfo.getIntersectionSize(pep2prots.get(cand), p1) == 0);
				if (v2.size() == 0)
					continue;

				// Keys without conflicts are never stored, so a lookup for them returns null.
				gp2conflictgp.put(p, v2);

			}
		}
		log.info("got %d GRV-s to peptides, %d with conflicts  (possible splice peptides) %d splitted, %d with split vs split", pep2gp.size(), gp2conflictgp.size(), ObjectGetter.filteredSize(gp2conflictgp.keySet(), splitF), ObjectGetter.filteredSize(gp2conflictgp.entrySet(), entry -> splitF.filter(entry.getKey()) && ObjectGetter.filteredSize(entry.getValue(), splitF) >= 1));

	}

	/**
	 * A location counts as split when its region vector has more than one region, i.e. the peptide
	 * crosses a splice junction.
	 */
	static Filterer<Pair<String, RegionVector>> splitF = loc -> loc.getSecond().getNumRegions() > 1;

	public HashSet<GenomicPeptide> getGenomicInfo(String pep) {
		return pep2regs.get(pep);
	}

	public boolean isGeneUniq(String p) {
		Boolean b = is_gene_uniq.get(p);
		// Unknown sequences count as not gene-unique.
		return b != null && b;
	}

	/**
	 * Maps gene to protein ids over all genomic placements of a sequence; an unknown sequence
	 * gives an empty map.
	 */
	public HashMap<String, HashSet<String>> getSrc(String pep) {
		HashMap<String, HashSet<String>> rv = new HashMap<String, HashSet<String>>();
		HashSet<GenomicPeptide> h = pep2regs.get(pep);
		if (h == null)
			return rv;
		apply(h, gp -> apply(pep2prots.get(toK(gp)), prot -> MapBuilder.update(rv, gp.gene, prot)));
		return rv;
	}
	
	public HashMap<Tuple3<String, String, RegionVector>, Vector<Tuple3<String, String, RegionVector>>> getSplicedPairs(Collection<String> peps , boolean gene_uniq, boolean uniq) {
		// If either flag is set, only gene-unique sequences are kept; uniq additionally requires a
		// single placement, checked for the query here and for partners further down.
		HashSet<String> uniqs = !gene_uniq && !uniq ? toSet(peps) : filterToSet(peps, pep -> isGeneUniq(pep));
		log.info("got %d uniq from %d input peps", uniqs.size(), peps.size());
		HashMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>> rv = new HashMap<Pair<String,RegionVector>, Vector<Pair<String, RegionVector>>>();
		int num_with_conf_potential = 0;
		for (String p : uniqs) {
			Vector<Pair<String, RegionVector>> v = map(pep2regs.get(p), g -> toK(g));
			if (uniq && v.size() > 1)
				continue;
			boolean got_conflict_cand = false;
			for (Pair<String, RegionVector> key : v) {
				Vector<Pair<String, RegionVector>> c = gp2conflictgp.get(key);
				if (c == null)
					continue;
				got_conflict_cand = true;
				// Partners are kept only if their sequence passed the same filter.
				Vector<Pair<String, RegionVector>> fc = filter(c, pair -> uniqs.contains(pep2gp.get(pair).getPeptide()));
				if (fc.size() == 0)
					continue;
				if(uniq) {
					fc = filter(fc, pair -> pep2regs.get(pep2gp.get(pair).getPeptide()).size() == 1);
					if (fc.size() == 0)
						continue;
				}
				// The result is keyed by location, so a sequence with several placements can add
				// several entries.
				rv.put(key, fc);
			}
			if (got_conflict_cand)
				num_with_conf_potential++;
		}
		System.out.printf("got %d peps with conf potential, %d with conflicts, %d spliced, %d spliced vs spliced\n", num_with_conf_potential, rv.size(), ObjectGetter.filteredSize(rv.keySet(), splitF), ObjectGetter.filteredSize(rv.entrySet(), entry -> splitF.filter(entry.getKey()) && ObjectGetter.filteredSize(entry.getValue(), splitF) >= 1));
		// Converts keys to (sequence, gene, region vector) triples for callers.
		return buildMap(rv.entrySet(), e -> toT(e.getKey()), e -> map(e.getValue(), k -> toT(k)));
	}
	Tuple3<String, String, RegionVector> toT(Pair<String, RegionVector> p) {
		return Tuple3.create(pep2gp.get(p).getPeptide(), p.getFirst(), p.getSecond());
	}


	/**
	 * read from genomic peptide *.tsv file
	 */
	public GenomicPeptidOme(File tsv) {
		this(tsv, null);
	}
	/**
	 * With peps2read null every record is read; otherwise only the listed sequences. Protein ids
	 * come from splitting protid at commas, and a later record with the same key replaces the
	 * earlier protein set.
	 */
	public GenomicPeptidOme(File tsv, Set<String> peps2read) {
		log.info("will read from %s", tsv.getAbsolutePath());
		int[] c = new int[1];
		apply(GenomicPeptide.read(tsv), gp -> {
			if (peps2read != null && !peps2read.contains(gp.getPeptide()))
				return;
			Pair<String, RegionVector> key = toK(gp);
			HashSet<String> ps = toSet(gp.protid.split(","));
			pep2prots.put(key, ps);
			pep2gp.put(key, gp);
			MapBuilder.updateTS(g2peps, gp.gene, key);
			MapBuilder.update(pep2regs, gp.getPeptide(), gp);
			if (++c[0] % 100000 != 0)
				return;
			log.info("read %d genomic peptides", c[0]);
		});
		log.info("reading %s done got %d genomic peptides.", tsv.getAbsolutePath(), c[0]);
		initConflicts();
	}
	/**
	 * A null writer does nothing; the writer is closed afterwards, so it cannot be reused.
	 */
	public void write(PrintWriter pw) {
		if (pw == null)
			return;
		GenomicPeptide.writeHeader(pw);
		apply(pep2gp.entrySet(), e -> e.getValue().writeRecord(pw, pep2prots.get(e.getKey())));
		pw.close();
	}

	public static void main(String[] args) {
		// digeskip is passed as the missed cleavage count (default 2, unlike the constructor
		// default of 1); the tr switch turns on transcript conversion, and o is an optional
		// output.
		SimpleOptionParser cmd = new SimpleOptionParser("gtf", "dna", "dnaindex", "minlength", "maxlength", "digeskip", "tr", "o");
		cmd.setFile("gtf", "dna", "dnaindex");
		cmd.setInt("digeskip", "minlength", "maxlength");
		cmd.setDefault("minlength", "6");
		cmd.setDefault("maxlength", "30");
		cmd.setDefault("digeskip", "2");
		cmd.setSwitches("tr");
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;
		GenomeSequenceExtractor gex = new GenomeSequenceExtractor(cmd.getFile("dna"), cmd.getFile("dnaindex"));
		GFFBasedIsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"), null, null);
		int MAX_DIGE_SKIP = cmd.getInt("digeskip");
		int MINLENGTH = cmd.getInt("minlength");
		int MAXLENGTH = cmd.getInt("maxlength");
		GenomicPeptidOme gpo = new GenomicPeptidOme(annot, gex, cmd.isSet("tr"), MINLENGTH, MAXLENGTH, MAX_DIGE_SKIP);
		gpo.write(cmd.getOptionalWriter("o"));
	}
}
