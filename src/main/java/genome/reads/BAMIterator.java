package genome.reads;
// TEMPORARY, not committed: until issue 7 lands
public class BAMIterator<A> { public enum STRANDNESS { UNSPEC, POS, NEG; public static STRANDNESS get(String n){return valueOf(n.trim().toUpperCase());} } }
