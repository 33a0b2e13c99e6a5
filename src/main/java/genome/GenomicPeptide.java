package genome;

import genome.reads.readcount.MultiIsoformRegion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * A peptide of a gene with the genomic regions coding for it. The global RegionVector is in
 * genomic coordinates (1-based, end exclusive); the local one is relative to the gene as in Gene:
 * position-start on the plus strand, end-position on the minus strand.
 */
public class GenomicPeptide {
	public String gene;
	public String chr;
	public boolean strand;
	public int gene_start, gene_end;
	String peptide;
	RegionVector global;
	/**
	 * the coding ids giving this peptide, comma-separated
	 */
	public String protid;

	public GenomicPeptide(String gene, String chr, boolean strand, int gene_start, int gene_end, String peptide, RegionVector global, String protid) {
		this.gene = gene;
		this.chr = chr;
		this.strand = strand;
		this.gene_start = gene_start;
		this.gene_end = gene_end;
		this.peptide = peptide;
		this.global = global;
		this.protid = protid;
	}

	public String getPeptide() {
		return peptide;
	}

	public RegionVector getRegionVector(boolean global) {
		if (global)
			return this.global;
		RegionVector rv = new RegionVector();
		for (Region1D r : this.global.getRegions())
			rv.addRegion(strand ? new Region1D(r.getX1() - gene_start, r.getX2() - gene_start) : new Region1D(gene_end - r.getX2() + 1, gene_end - r.getX1() + 1));
		return rv;
	}

	/**
	 * trims leading and trailing X (stops, unknown codons) from the peptide and their codons from
	 * its regions
	 */
	public void removeTerminalX() {
		int s = 0, e = peptide.length();
		while (s < e && peptide.charAt(s) == 'X')
			s++;
		while (e > s && peptide.charAt(e - 1) == 'X')
			e--;
		if (s == 0 && e == peptide.length())
			return;
		global = global.cutLocal(3 * s, 3 * e, !strand);
		peptide = peptide.substring(s, e);
	}

	/**
	 * Translates every coding entry of the gene and cuts it after each site (with prolineRule not
	 * before a P); peptides span up to missedCleavages uncut sites. The result is keyed by coding id.
	 */
	public static HashMap<String, Vector<GenomicPeptide>> dige(MultiIsoformRegion gene, GenomeSequenceExtractor gex, boolean prolineRule, int missedCleavages, String sites) {
		HashMap<String, Vector<GenomicPeptide>> rv = new HashMap<String, Vector<GenomicPeptide>>();
		for (Map.Entry<String, RegionVector> e : gene.coding.entrySet()) {
			RegionVector cds = e.getValue();
			String prot = GenomicUtils.translate(GenomicUtils.getSplicedSeq(gene.chr, gene.strand, cds, gex, true));
			Vector<Integer> cuts = new Vector<Integer>();
			cuts.add(0);
			for (int i = 0; i < prot.length() - 1; i++)
				if (sites.indexOf(prot.charAt(i)) >= 0 && !(prolineRule && prot.charAt(i + 1) == 'P'))
					cuts.add(i + 1);
			cuts.add(prot.length());
			Vector<GenomicPeptide> peps = new Vector<GenomicPeptide>();
			for (int i = 0; i < cuts.size() - 1; i++) {
				for (int j = i + 1; j < cuts.size() && j <= i + 1 + missedCleavages; j++) {
					int s = cuts.get(i), en = cuts.get(j);
					if (s < en)
						peps.add(new GenomicPeptide(gene.id, gene.chr, gene.strand, gene.start, gene.end, prot.substring(s, en), cds.cutLocal(3 * s, 3 * en, !gene.strand), e.getKey()));
				}
			}
			rv.put(e.getKey(), peps);
		}
		return rv;
	}

	static final String[] HEADER = { "gene", "chr", "strand", "gene_start", "gene_end", "peptide", "regions", "protid" };

	public static void writeHeader(PrintWriter pw) {
		pw.println(String.join("\t", HEADER));
	}

	/**
	 * one row: the regions as 1-based inclusive start-end pairs, the coding ids comma-separated
	 */
	public void writeRecord(PrintWriter pw, Set<String> protIds) {
		pw.printf("%s\t%s\t%c\t%d\t%d\t%s\t%s\t%s\n", gene, chr, GenomicUtils.getStrand(strand), gene_start, gene_end, peptide, regionsToString(global), String.join(",", new TreeSet<String>(protIds)));
	}

	static String regionsToString(RegionVector rv) {
		StringBuilder regs = new StringBuilder();
		for (Region1D r : rv.getRegions())
			regs.append(regs.length() == 0 ? "" : ",").append(r.getX1()).append('-').append(r.getX2() - 1);
		return regs.toString();
	}

	public static Collection<GenomicPeptide> read(File tsv) {
		Vector<GenomicPeptide> rv = new Vector<GenomicPeptide>();
		try (BufferedReader br = FileUtils.getReader(tsv)) {
			String line = br.readLine();
			if (line == null || !line.equals(String.join("\t", HEADER)))
				throw new FRuntimeException("%s is no genomic peptide table, header: %s", tsv, line);
			while ((line = br.readLine()) != null) {
				String[] sp = line.split("\t");
				if (sp.length != HEADER.length)
					throw new FRuntimeException("%s: expected %d columns in %s", tsv, HEADER.length, line);
				RegionVector regs = new RegionVector();
				for (String r : sp[6].split(",")) {
					String[] se = r.split("-");
					regs.addRegion(new Region1D(Integer.parseInt(se[0]), Integer.parseInt(se[1]) + 1));
				}
				rv.add(new GenomicPeptide(sp[0], sp[1], sp[2].equals("+"), Integer.parseInt(sp[3]), Integer.parseInt(sp[4]), sp[5], regs, sp[7]));
			}
		} catch (IOException e) {
			throw new FRuntimeException("cannot read %s: %s", tsv, e.getMessage());
		}
		return rv;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GenomicPeptide))
			return false;
		GenomicPeptide g = (GenomicPeptide) o;
		return gene.equals(g.gene) && peptide.equals(g.peptide) && global.equals(g.global);
	}

	@Override
	public int hashCode() {
		return (gene.hashCode() * 31 + peptide.hashCode()) * 31 + global.hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s %s %s(%c) %s", peptide, gene, chr, GenomicUtils.getStrand(strand), global);
	}
}
