package genome.reads;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import lmu.utils.FRuntimeException;
import lmu.utils.Pair;

/**
 * The info file of a run directory: one "key TAB value" line each for taxid, orgname,
 * number_reads, paired, strand_specific, fw_length, rw_length, fw_trim, rw_trim (bases cut at the
 * read's 5' and 3' end, as "5,0") and src (where the reads come from). Lines starting with # are
 * comments.
 */
public class RNASeqBasicInfo {

  public int taxid;
  public String orgname;
  public long number_reads;
  public boolean paired, strand_specific;
  public int fw_length, rw_length;
  public Pair<Integer, Integer> fw_trim = Pair.create(0, 0), rw_trim = Pair.create(0, 0);
  public String src = "";

  public RNASeqBasicInfo(File f) {
    try {
      for(String l : Files.readAllLines(f.toPath())) {
        if ( l.isBlank() || l.startsWith("#") ) continue;
        String[] kv = l.split("\t", 2);
        String v = kv.length > 1 ? kv[1].trim() : "";
        switch(kv[0].trim()) {
        case "taxid": taxid = Integer.parseInt(v); break;
        case "orgname": orgname = v; break;
        case "number_reads": number_reads = Long.parseLong(v); break;
        case "paired": paired = Boolean.parseBoolean(v); break;
        case "strand_specific": strand_specific = Boolean.parseBoolean(v); break;
        case "fw_length": fw_length = Integer.parseInt(v); break;
        case "rw_length": rw_length = Integer.parseInt(v); break;
        case "fw_trim": fw_trim = trim(v); break;
        case "rw_trim": rw_trim = trim(v); break;
        case "src": src = v; break;
        default: throw new FRuntimeException("unknown key %s in %s", kv[0], f);
        }
      }
    } catch(IOException | NumberFormatException e) {
      throw new FRuntimeException("cannot read run info %s: %s", e, f, e.getMessage());
    }
  }

  static Pair<Integer, Integer> trim(String v) {
    String[] sp = v.split(",");
    return Pair.create(Integer.parseInt(sp[0].trim()), Integer.parseInt(sp[1].trim()));
  }

  public String toString() {
    return String.format("%s (taxid %d) %d reads%s%s src: %s", orgname, taxid, number_reads,
        paired ? " paired" : "", strand_specific ? " strand specific" : "", src);
  }
}
