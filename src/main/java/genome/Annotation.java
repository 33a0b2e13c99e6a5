package genome;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.utils.FRuntimeException;

/**
 * The genes of an organism read from its GTF: exon lines give each transcript_id its exons, CDS
 * lines the protein (protein_id, else the transcript_id) of the transcript; gene_name and
 * gene_biotype (or gene_type) name the gene. Each gene is compiled once read.
 */
public class Annotation {

  LinkedHashMap<String, Gene> genes = new LinkedHashMap<String, Gene>();

  public Annotation(Organism org, File gtf) {
    try(BufferedReader br = new BufferedReader(new FileReader(gtf))) {
      for(String l = br.readLine(); l != null; l = br.readLine()) {
        if ( l.startsWith("#") || l.isBlank() ) continue;
        String[] sp = l.split("\t");
        HashMap<String, String> attrs = GFFBasedIsoformRegionGetter.parseAttributes(sp[8]);
        String gid = attrs.get("gene_id");
        int start = Integer.parseInt(sp[3]), end = Integer.parseInt(sp[4]);
        Gene g = genes.get(gid);
        if ( g == null ) {
          genes.put(gid, g = new Gene(gid, sp[0], !sp[6].equals("-"), start, end,
              attrs.getOrDefault("gene_biotype", attrs.get("gene_type"))));
          g.organism = org;
          g.name = attrs.get("gene_name");
        }
        String tid = attrs.get("transcript_id");
        if ( tid == null ) continue;
        Transcript t = g.transcripts.get(tid);
        if ( t == null ) g.transcripts.put(tid, t = new Transcript(tid, g));
        if ( sp[2].equals("exon") ) {
          String eid = attrs.getOrDefault("exon_id", start + "-" + end);
          Exon e = g.exons.get(eid);
          if ( e == null ) g.exons.put(eid, e = new Exon(eid, start, end));
          t.exons.add(e);
        } else if ( sp[2].equals("CDS") ) {
          String pid = attrs.getOrDefault("protein_id", tid);
          if ( t.protein == null ) g.proteins.put(pid, t.protein = new Protein(pid, t));
          t.protein.coding_exons.add(new CodingExon(pid + ":" + start, start, end));
        }
      }
    } catch(IOException | RuntimeException e) {
      throw new FRuntimeException("cannot read annotation %s: %s", e, gtf, e.getMessage());
    }
    for(Gene g : genes.values()) g.compile();
  }

  /** null if the gene is unknown */
  public Gene getGene(String id) {
    return genes.get(id);
  }

  /** the genes overlapping chr:start-end in the order of the GTF */
  public Vector<Gene> getGenes(String chr, int start, int end) {
    Vector<Gene> rv = new Vector<Gene>();
    for(Gene g : genes.values()) {
      if ( g.chr.equals(chr) && g.start <= end && g.end >= start ) rv.add(g);
    }
    return rv;
  }
}
