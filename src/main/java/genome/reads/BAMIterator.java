package genome.reads;

import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import lmu.utils.FRuntimeException;
import lmu.utils.LIntervalTree;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * Walks coordinate-sorted BAM files of several samples (ids of type A) together, chromosome by chromosome, against the
 * genes of an annotation. Mates of a pair are joined to one fragment; each fragment is annotated with the genes and
 * transcripts it fits. Fragments of all samples with the same aligned blocks (and sense) form a PCR group, handed to the
 * PCR handler once the walk has passed it.
 */
public class BAMIterator<A> {

	/** library strandedness: UNSPEC unstranded, POS first read on the transcript's strand, NEG on the opposite one */
	public enum STRANDNESS {
		UNSPEC, POS, NEG;

		public static STRANDNESS get(String name) {
			return valueOf(name.trim().toUpperCase());
		}

		static STRANDNESS get(Boolean fr_sense) {
			return fr_sense == null ? UNSPEC : fr_sense ? POS : NEG;
		}
	}

	/** the genes and transcripts a fragment fits, its aligned blocks and, per sample, the index of its last PCR copy */
	public static class ReadAnnotation<A> {
		/** gene -> ids of the transcripts the fragment fits; genes without such a transcript are left out */
		public HashMap<MultiIsoformRegion, HashSet<String>> TR_GENES = new HashMap<>();
		/** the aligned blocks of the read (both mates) in genomic coordinates */
		public RegionVector merged;
		/** sample -> number of copies - 1 */
		public HashMap<A, Integer> pcr_index = new HashMap<>();
	}

	/** one read or read pair of one sample */
	public static class AnnotatedRead {
		public Vector<SAMRecord> records = new Vector<>();
	}

	public interface PcrHandler<A> {
		/** called once per PCR group with its first read and the group's annotation */
		void handle(AnnotatedRead first, ReadAnnotation<A> annot);
	}

	class BAM {
		A id;
		File file;
		File index;
		STRANDNESS strandness;
	}

	Vector<BAM> bams = new Vector<>();
	HashMap<String, LIntervalTree<MultiIsoformRegion>> chr2genes = new HashMap<>();
	PcrHandler<A> pcrHandler = null;

	public BAMIterator(IsoformRegionGetter annot) {
		for (MultiIsoformRegion g : annot.getRegions()) {
			chr2genes.computeIfAbsent(g.chr, (_c) -> new LIntervalTree<MultiIsoformRegion>((_g) -> _g.start, (_g) -> _g.end)).add(g);
		}
	}

	/**
	 * @param index the BAM index, null to look for one beside the BAM (without an index each chromosome reads the whole file)
	 * @param fr_sense null for unstranded, true if the first read lies on the transcript's strand
	 */
	public void addBAM(A id, File bam, File index, Boolean fr_sense) {
		BAM b = new BAM();
		b.id = id;
		b.file = bam;
		b.index = index;
		b.strandness = STRANDNESS.get(fr_sense);
		bams.add(b);
	}

	public void setPcrHandler(PcrHandler<A> handler) {
		this.pcrHandler = handler;
	}

	public Iterator<AnnotatedRead> getMultiBamIterator() {
		return getMultiBamIterator(chr2genes.keySet());
	}

	/** walks only the given chromosomes; the handler is called from the thread that iterates */
	public Iterator<AnnotatedRead> getMultiBamIterator(Collection<String> chrs) {
		return new MultiBamIterator(new TreeSet<>(chrs));
	}

	/** a record stream of one BAM on one chromosome */
	class Src {
		BAM bam;
		SamReader reader;
		SAMRecordIterator it;
		SAMRecord head;
		String chr;
		HashMap<String, SAMRecord> pending = new HashMap<>();

		Src(BAM bam, String chr) {
			this.bam = bam;
			this.chr = chr;
			SamInputResource in = SamInputResource.of(bam.file);
			if (bam.index != null) in.index(bam.index);
			reader = SamReaderFactory.makeDefault().validationStringency(ValidationStringency.SILENT).open(in);
			if (reader.getFileHeader().getSequence(chr) != null) it = reader.hasIndex() ? reader.queryOverlapping(chr, 0, 0) : reader.iterator();
			advance();
		}

		void advance() {
			head = null;
			while (it != null && it.hasNext()) {
				SAMRecord r = it.next();
				if (r.getReadUnmappedFlag() || r.isSecondaryOrSupplementary() || !chr.equals(r.getReferenceName())) continue;
				head = r;
				return;
			}
			close();
		}

		void close() {
			try {
				if (it != null) it.close();
				reader.close();
			} catch (Exception e) {
				throw new FRuntimeException("cannot close %s", e, bam.file);
			}
			it = null;
		}
	}

	class Group {
		AnnotatedRead first;
		ReadAnnotation<A> annot;
	}

	class MultiBamIterator implements Iterator<AnnotatedRead> {
		Iterator<String> chrs;
		String chr;
		PriorityQueue<Src> heads = new PriorityQueue<>((_a, _b) -> Integer.compare(_a.head.getAlignmentStart(), _b.head.getAlignmentStart()));
		Vector<Src> srcs = new Vector<>();
		LinkedList<AnnotatedRead> ready = new LinkedList<>();
		HashMap<String, Group> groups = new HashMap<>();

		MultiBamIterator(Collection<String> chrs) {
			this.chrs = chrs.iterator();
		}

		@Override
		public boolean hasNext() {
			while (ready.isEmpty()) {
				if (heads.isEmpty()) {
					// the chromosome is done: pairs whose mate never came count as single reads
					for (Src s : srcs) {
						for (SAMRecord r : s.pending.values()) fragment(s, r, null);
						s.pending.clear();
					}
					srcs.clear();
					flush(Integer.MAX_VALUE);
					if (!ready.isEmpty()) break;
					if (!chrs.hasNext()) return false;
					chr = chrs.next();
					for (BAM b : bams) {
						Src s = new Src(b, chr);
						srcs.add(s);
						if (s.head != null) heads.add(s);
					}
					continue;
				}
				Src s = heads.poll();
				SAMRecord r = s.head;
				s.advance();
				if (s.head != null) heads.add(s);
				flush(r.getAlignmentStart());
				if (r.getReadPairedFlag() && !r.getMateUnmappedFlag() && r.getReferenceName().equals(r.getMateReferenceName())) {
					int ms = r.getMateAlignmentStart();
					if (ms > r.getAlignmentStart() || (ms == r.getAlignmentStart() && !s.pending.containsKey(r.getReadName()))) {
						s.pending.put(r.getReadName(), r);
						continue;
					}
					fragment(s, r, s.pending.remove(r.getReadName()));
					continue;
				}
				fragment(s, r, null);
			}
			return true;
		}

		@Override
		public AnnotatedRead next() {
			if (!hasNext()) throw new java.util.NoSuchElementException();
			return ready.poll();
		}

		/** hands on the groups that end before pos: no later fragment can have the same blocks */
		void flush(int pos) {
			Iterator<Group> it = groups.values().iterator();
			while (it.hasNext()) {
				Group g = it.next();
				if (g.annot.merged.getX2() > pos) continue;
				it.remove();
				if (pcrHandler != null) pcrHandler.handle(g.first, g.annot);
			}
		}

		void fragment(Src s, SAMRecord r, SAMRecord mate) {
			AnnotatedRead ar = new AnnotatedRead();
			if (mate != null) ar.records.add(mate);
			ar.records.add(r);
			Vector<RegionVector> parts = new Vector<>();
			for (SAMRecord rec : ar.records) parts.add(blocks(rec));
			RegionVector merged = RegionVector.merge(parts);
			SAMRecord lead = ar.records.get(0);
			boolean pos = lead.getReadNegativeStrandFlag() == (lead.getReadPairedFlag() && lead.getSecondOfPairFlag());
			Boolean sense = s.bam.strandness == STRANDNESS.UNSPEC ? null : (s.bam.strandness == STRANDNESS.POS) == pos;
			String key = merged + "|" + sense;
			Group g = groups.get(key);
			if (g == null) {
				groups.put(key, g = new Group());
				g.first = ar;
				g.annot = new ReadAnnotation<>();
				g.annot.merged = merged;
				annotate(g.annot, parts, sense);
			}
			g.annot.pcr_index.merge(s.bam.id, 0, (_i, _z) -> _i + 1);
			ready.add(ar);
		}

		void annotate(ReadAnnotation<A> annot, Vector<RegionVector> parts, Boolean sense) {
			LIntervalTree<MultiIsoformRegion> genes = chr2genes.get(chr);
			if (genes == null) return;
			for (MultiIsoformRegion g : genes.getIntersecting(annot.merged.getX1(), annot.merged.getX2() - 1)) {
				if (sense != null && sense != g.strand) continue;
				HashSet<String> trs = new HashSet<>();
				for (Map.Entry<String, RegionVector> e : g.isoforms.entrySet()) {
					boolean fits = true;
					for (RegionVector p : parts) fits &= e.getValue().isSubVector(p);
					if (fits) trs.add(e.getKey());
				}
				if (trs.size() > 0) annot.TR_GENES.put(g, trs);
			}
		}
	}

	/**
	 * the aligned blocks of a read in genomic coordinates [x1,x2), 1-based as the annotation; only skipped regions (N)
	 * split blocks, deletions stay inside
	 */
	static RegionVector blocks(SAMRecord rec) {
		RegionVector rv = new RegionVector();
		int pos = rec.getAlignmentStart(), start = pos;
		for (CigarElement ce : rec.getCigar()) {
			if (ce.getOperator() == CigarOperator.N) {
				rv.addRegion(new Region1D(start, pos));
				start = pos + ce.getLength();
			}
			if (ce.getOperator().consumesReferenceBases()) pos += ce.getLength();
		}
		rv.addRegion(new Region1D(start, pos));
		return rv;
	}
}
