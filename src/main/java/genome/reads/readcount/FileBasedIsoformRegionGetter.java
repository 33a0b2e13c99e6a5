package genome.reads.readcount;

import java.io.File;
import java.util.Collection;

import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * Reads genes from a region table with the header gene, chr, strand, biotype, transcript, exons,
 * cds: one row per transcript, exons and cds (empty if not coding) as 1-based inclusive pieces
 * start-end joined by commas. The regions keep the start and end at end+1; the coding id is the
 * transcript id.
 */
public class FileBasedIsoformRegionGetter extends IsoformRegionGetter {

	/**
	 * chrs, geneIds: read only genes on these chromosomes / with these ids; null reads all
	 */
	public FileBasedIsoformRegionGetter(File f, Collection<String> chrs, Collection<String> geneIds) {
		ObjectGetter.apply(FileUtils.getHrIterator(f, FileUtils.getHeaderedReader("\t").add("gene", "chr", "strand", "biotype", "transcript", "exons", "cds")), _hr -> {
			String gid = _hr.getString("gene"), chr = _hr.getString("chr"), tid = _hr.getString("transcript");
			if(chrs != null && !chrs.contains(chr) || geneIds != null && !geneIds.contains(gid))
				return;
			RegionVector exons = toRegionVector(_hr.getString("exons"));
			MultiIsoformRegion g = regions.computeIfAbsent(gid, _g -> new MultiIsoformRegion(gid, chr, !_hr.getString("strand").equals("-"), exons.getX1(), exons.getX2() - 1));
			g.biotype = _hr.getString("biotype");
			g.start = Math.min(g.start, exons.getX1());
			g.end = Math.max(g.end, exons.getX2() - 1);
			g.isoforms.put(tid, exons);
			if(_hr.getString("cds").length() > 0) {
				g.coding.put(tid, toRegionVector(_hr.getString("cds")));
				g.coding2iso.put(tid, tid);
			}
		});
	}

	static RegionVector toRegionVector(String pieces) {
		RegionVector rv = new RegionVector();
		for(String p : pieces.split(",")) {
			String[] se = p.trim().split("-");
			rv.addRegion(new Region1D(Integer.parseInt(se[0]), Integer.parseInt(se[1]) + 1));
		}
		return rv;
	}
}
