/*
 * Models one annotated gene: its chromosome, strand and coordinates, plus maps of exons,
 * transcripts and proteins by id. After the maps are filled, compile must run to widen the bounds
 * to every exon and coding exon and to rewrite each exon in gene-relative coordinates, where
 * position 0 is the 5' end on either strand. Merged transcripts, exon regions and introns are
 * computed lazily and cached in fields, so they reflect the maps at the time of the first call.
 * Two further methods pick sets of protein isoforms relative to a lead protein. Equality and
 * hashing use the id alone.
 */
package genome;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

public class Gene{
	
	public Organism getOrganism(){
		return organism;
	}

	/**
	 * Breaks the links from transcripts back to this gene and from proteins back to their
	 * transcripts, then empties the three maps.
	 */
	public void finalize(){
		for(Transcript tr : transcripts.values()){
			tr.parentGene =  null;
			if(tr.protein!=null)
				tr.protein.parentTranscript=null;
		}
		exons.clear();
		proteins.clear();
		transcripts.clear();
	}
	
	public Organism organism;
	public String id;
	public String biotype=null;
	public boolean strand = true;//true means forward
	public String chr;
	/**
	 * Bounds as given, kept before compile widens start and end.
	 */
	public int annotated_start;
	public int annotated_end;
	public int start;
	public int end;
	public int length;
	public String name;
	public HashSet<String> syns = new HashSet<String>();
	public HashMap<String,Exon> exons = new HashMap<String,Exon>();
	public HashMap<String,Transcript> transcripts = new HashMap<String,Transcript>();
	public HashMap<String,Protein> proteins = new HashMap<String,Protein>();
	
	/**
	 * Cache for getExonRegions, built on the first call.
	 */
	Vector<Region1D> exon_regions = null;
	
	public String getSymbol(){
		return name==null ? id : name;
	}
	
	public String toString(){
		if(organism!=null)
			return String.format("%s (%s)", id,organism.getSymbol());
		else
			return String.format("gene: %s", id);
	}
	
	@Override
	public int hashCode(){
		return id.hashCode();
	}
	@Override
	public boolean equals(Object o){
		if(o instanceof Gene && ((Gene)o).id.equals(this.id))
			return true;
		return false;
	}
	public String getBriefInfo(){
		return String.format("%s(%s%c %s)", id,chr,GenomicUtils.getStrand(strand),biotype);
	}
	public String getLocationInfo(){
		return String.format("%s(%s%c %s %d-%d)", id,chr,GenomicUtils.getStrand(strand),biotype,start,end);
	}
	RegionVector merged_tr_global = null;
	RegionVector merged_tr_local  = null;
	
	/**
	 * Merges the region vectors of all transcripts, global or local, and caches the result per
	 * flag on the first call.
	 */
	public synchronized RegionVector getMergedTranscript(boolean global){
		RegionVector src =  global ?  merged_tr_global : merged_tr_local;
		if(src != null)
			return src;
		RegionVector rv = RegionVector.merge(ObjectGetter.map(transcripts.values(), t -> t.getRegionVector(global)));
		ObjectGetter.decide(global,() -> merged_tr_global = rv,() -> merged_tr_local = rv);
		
		return rv;
	}
	
	/**
	 * Merges overlapping or touching exons into regions, relying on the exon sort order to put
	 * starts in ascending order: [1,10], [5,20] and [25,30] give [1,20] and [25,30]. Each region
	 * keeps the set of exons it covers, and the trace is printed to standard output.
	 */
	public Vector<Region1D> getExonRegions(){
		if(exon_regions != null) return exon_regions;
		exon_regions = new Vector<Region1D>();
		Vector<Exon> exvec = new Vector<Exon>();
		exvec.addAll(exons.values());
		Collections.sort(exvec);
		int laststart = -1;
		int lastend = 0;
		Exon last_e= null;
		HashSet<Exon> current_exons = new HashSet<Exon>();
		System.out.println("gene "+id+" exon regions: ");
		
		for(Exon e : exvec){
			System.out.println("\t next exon: "+e);
			if(laststart < 0){
				laststart= e.start;
				lastend = e.end;
				current_exons.add(e);
				continue;
			}

			if(e.start <= lastend){//same region
				current_exons.add(e);
				lastend = Math.max(lastend, e.end);
			}else{
				exon_regions.add(new Region1D(laststart,lastend,current_exons));
				current_exons = new HashSet<Exon>();
				current_exons.add(e);
				laststart= e.start;
				lastend = e.end;
			}
			
		}
		// Flushes the last open region; this is skipped when the gene has no exons.
		if(laststart >= 0)
			exon_regions.add(new Region1D(laststart,lastend,current_exons));
		for(int i = 0; i < exon_regions.size();i++){
			Region1D r = exon_regions.get(i);
			System.out.printf("\t region %d/%d: %s\n",i+1,exon_regions.size(),""+r);
		}
		return exon_regions;
	}
	
	int[] getMappingTable(double intron_factor,double exon_factor,int minlength){
		

		
		int length = end-start +1;
		System.out.println("gene: "+id+" start: "+start+" end: "+end+" length: "+length);
		
		// Marks exon positions using the exons' local coordinates, which must lie between 0 and
		// length minus 1.
		boolean[] exon = new boolean[length];
		for(Exon e: exons.values()){
			for(int i = e.start; i <= e.end; i++){
				exon[i]=true;
			}
		}
		int laststart = 0;
		int mapped_pos = 0;
		boolean inexon=false;
		int[] rv = new int[length];
		for(int i = 0; i < length;i++){
			if(exon[i] != inexon){
				double current_factor = inexon ? exon_factor :  intron_factor;
				int current_length = i - laststart;
				int mapped_length =(int) (current_factor * current_length);            
				if(mapped_length < minlength){
					mapped_length = minlength;
				}
				
				inexon=exon[i];
				laststart = i;
				if(exon[i])
					inexon =true;
			}
		}
		return rv;
	}
	
	
	
	/**
	 * Stores the given genomic bounds and derives local ones. On the minus strand the genomic end
	 * maps to the smaller local position, so the local start stays at most the local end.
	 */
	public void convertGlobalToLocalPosition(Exon e,int start,int end){
		e.abs_start=start; 
		e.abs_end=end;
		
		if(strand){
			
			e.start = convertGlobalToLocalPosition(start);
			e.end = convertGlobalToLocalPosition(end);
			
		}else{
			
			e.start = convertGlobalToLocalPosition(end);
			if(end == this.end){}
			e.end = convertGlobalToLocalPosition(start);
		}
		e.length = e.end-e.start+1;
	}
	
	/**
	 * Distance from the gene's 5' end. With start 100 and end 200, position 150 maps to 50 on
	 * either strand, while position 190 maps to 90 on the forward strand but 10 on the reverse
	 * strand.
	 */
	int convertGlobalToLocalPosition(int pos){
		
		if(strand){
			return pos - start;
		}else{
			return end -pos;
		}
	}
	

	public Gene(String id,String chr,boolean strand,int start,int end){
		this(id,chr,strand,start,end,null);
	}
	public Gene(String id,String chr,boolean strand,int start,int end,String biotype){
		
			
		this.id=id;
		
		this.chr=chr;
		this.strand=strand;
		this.start=start;
		this.end=end;
		this.length=end-start+1;
				
		this.biotype=biotype;
	}

	/**
	 * Sorts each transcript's exons by genomic start, descending on the minus strand, then widens
	 * the bounds to cover every exon before converting the exons to local positions.
	 */
	public void compile(){
		Logger log = LogConfig.getLogger();
		log.debug( "will compile gene: "+id);
		log.debug(ExceptionManager.logCallerStack());
		
		annotated_start=start;
		annotated_end=end;
		for(Transcript t : transcripts.values()){
			NumUtils.sort(t.exons, _e  -> _e.abs_start,!strand);			
		}
		for(Exon e : exons.values()){
			start = Math.min(start, e.abs_start);
			end = Math.max(end, e.abs_end);
		}
		for(Exon e : exons.values()){
			convertGlobalToLocalPosition(e,e.abs_start,e.abs_end);
		}
		
		int corr_start = start;
		int corr_end = end;
		// Coding exons can extend past the exon bounds. If they do, the bounds change, so the
		// exons are converted again and the proteins re-initialized against the new origin.
		for(Protein p : proteins.values()){
			
			p.init();
			log.debug("after initing protein %s coding exons: %d\n",p.id,p.getNumExons());
			for(CodingExon ce : p.coding_exons){
				corr_start = Math.min(corr_start, ce.abs_start);
				corr_end=Math.max(corr_end,ce.abs_end);
			}
		}
		length = end-start+1;
		if(corr_start == start && corr_end == end)return;
		log.debug(String.format("correct gene: %s %s (%c) %d-%d to %d-%d\n",id,chr,strand ? '+' : '-',start,end,corr_start,corr_end));
		start=corr_start;
		end=corr_end;
		length = end-start+1;
		for(Exon e : exons.values()){
			convertGlobalToLocalPosition(e,e.abs_start,e.abs_end);
		}
		for(Protein p : proteins.values()){
			
			p.init();
		}
	}
	
	HashMap<Boolean,HashMap<UPair<Integer>,HashSet<Transcript>>> introns = new HashMap<>();
	/**
	 * Collects the gaps between each transcript's regions as (x1, x2) pairs, each mapped to every
	 * transcript that contains that intron, and caches the map per flag.
	 */
	public synchronized HashMap<UPair<Integer>,HashSet<Transcript>> getIntrons(boolean global){
		if(introns.get(global)!= null)
			return introns.get(global);
		HashMap<UPair<Integer>,HashSet<Transcript>> rv = new HashMap<UPair<Integer>,HashSet<Transcript>>();
		for(Transcript t : transcripts.values()){

			for(Region1D r : t.getRegionVector(global).getInverseRegionVector().getRegions()){
				MapBuilder.update(rv,UPair.createU(r.getX1(),r.getX2()), t);
			}
		}
		introns.put(global, rv);
		return rv;
	}

	
	/**
	 * Greedy selection starting from the lead. Each round takes the protein with the longest CDS
	 * among those for which no kept protein's region vector reports isSubVector of the candidate,
	 * until none is left. The lead itself is not in the result, and ties keep the first protein in
	 * map order.
	 */
	public Vector<Protein> getNonSubProts(Protein lead){
		HashMap<Protein,RegionVector> known = new HashMap<Protein,RegionVector>();
		Vector<Protein> nnp = new Vector<Protein>();
		if(lead==null)return nnp;
		known.put(lead, lead.getCodingRegionVector(false));
		RegionVector lrv = null;
		Protein longest = lead;
		prots: while(longest!=null){
			longest = null;
			protin: for(Protein p : proteins.values()){
				if(known.containsKey(p)) continue;
				RegionVector rrv = p.getCodingRegionVector(false);
				boolean novel = true;
				for(Map.Entry<Protein,RegionVector> e : known.entrySet()){
					if(e.getValue().isSubVector(rrv)){
						novel = false;
						break;
					}
				}
				
				if(novel && (longest== null || longest.getCDSLength() <p.getCDSLength())){
					longest= p;
					lrv = rrv;
				}
			}	
			if(longest==null)break prots;
			else{
				nnp.add(longest);
				known.put(longest, lrv);
			}
		}
		return nnp;
	}
	
	/**
	 * Starting from the lead's coding introns, each round adds the protein contributing the most
	 * introns not yet known, with ties keeping the first in map order, and then adds those
	 * introns. The loop ends when no protein adds a new intron, and a lead without introns yields
	 * an empty result.
	 */
	public Vector<Protein> getNovelIntronIsoforms(Protein lead){
		
		Vector<Protein> nnp = new Vector<Protein>();
		if(lead==null)return nnp;
		RegionVector rv =lead.getCodingRegionVector(false);
		HashSet<Pair<Integer,Integer>> known_introns = new HashSet<Pair<Integer,Integer>>();
		known_introns.addAll( rv.getInverseRegionVector().getRegionPairs());
		
		boolean gotnew = known_introns.size() > 0;
		while(gotnew){
			Protein np = null;
			int num_novel_intron=0;
			prots: for(Protein p : proteins.values()){
				int ni = 0;
				protin: for(Pair<Integer,Integer> i : p.getCodingRegionVector(false).getInverseRegionVector().getRegionPairs()){
					if(known_introns.contains(i)) continue protin;
					ni++;
				}
				if(ni > num_novel_intron){
					np=p;
					num_novel_intron = ni;
				}
			}
			gotnew=np != null;
			if(gotnew){
				known_introns.addAll( np.getCodingRegionVector(false).getInverseRegionVector().getRegionPairs());
				nnp.add(np);
			}
			else
				break;
		}
		return nnp;
	}
	
	public String getName(){
		return name;
	}
	
	public String getBasicInfo(){
		return String.format("%s %s(%c) %d-%d type: %s",id,chr,strand ? '+' : '-',start,end,biotype);
	}

}
