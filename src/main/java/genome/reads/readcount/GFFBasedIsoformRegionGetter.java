package genome.reads.readcount;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * Reads genes from a GTF: the exon lines give each transcript_id its RegionVector, the CDS lines
 * give each protein_id (or the transcript_id if there is none) its coding RegionVector. GTF
 * positions are 1-based and inclusive; the regions keep the start and end at end+1.
 */
public class GFFBasedIsoformRegionGetter extends IsoformRegionGetter {

	/**
	 * chrs, geneIds: read only genes on these chromosomes / with these ids; null reads all
	 */
	public GFFBasedIsoformRegionGetter(File gtf, Collection<String> chrs, Collection<String> geneIds) {
		try (BufferedReader br = FileUtils.getReader(gtf)) {
			String line;
			int n = 0;
			while ((line = br.readLine()) != null) {
				n++;
				if (line.startsWith("#") || line.trim().isEmpty())
					continue;
				String[] sp = line.split("\t");
				if (sp.length < 9)
					throw new FRuntimeException("%s line %d: expected 9 tab-separated columns", gtf, n);
				HashMap<String, String> attrs = parseAttributes(sp[8]);
				String gid = attrs.get("gene_id");
				if (gid == null || chrs != null && !chrs.contains(sp[0]) || geneIds != null && !geneIds.contains(gid))
					continue;
				int start = Integer.parseInt(sp[3]), end = Integer.parseInt(sp[4]);
				MultiIsoformRegion g = regions.get(gid);
				if (g == null)
					regions.put(gid, g = new MultiIsoformRegion(gid, sp[0], !sp[6].equals("-"), start, end));
				g.start = Math.min(g.start, start);
				g.end = Math.max(g.end, end);
				if (g.biotype == null) g.biotype = attrs.get("gene_biotype");
				String tid = attrs.get("transcript_id");
				if (tid == null)
					continue;
				if (sp[2].equals("exon")) {
					g.isoforms.computeIfAbsent(tid, k -> new RegionVector()).addRegion(new Region1D(start, end + 1));
				} else if (sp[2].equals("CDS")) {
					String cid = attrs.getOrDefault("protein_id", tid);
					g.coding.computeIfAbsent(cid, k -> new RegionVector()).addRegion(new Region1D(start, end + 1));
					g.coding2iso.put(cid, tid);
					g.iso2coding.put(tid, cid);
				}
			}
		} catch (IOException e) {
			throw new FRuntimeException("cannot read %s: %s", gtf, e.getMessage());
		}
	}

	/**
	 * GTF attributes: key "value"; key "value"; ...
	 */
	public static HashMap<String, String> parseAttributes(String s) {
		HashMap<String, String> rv = new HashMap<String, String>();
		for (String a : s.split(";")) {
			a = a.trim();
			int sp = a.indexOf(' ');
			if (sp > 0)
				rv.putIfAbsent(a.substring(0, sp), a.substring(sp + 1).trim().replace("\"", ""));
		}
		return rv;
	}
}
