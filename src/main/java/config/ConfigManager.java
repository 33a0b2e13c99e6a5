package config;

import genome.Organism;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import lmu.utils.FRuntimeException;

/**
 * The organism registry, read once from the settings file config/organisms.tsv on the class path:
 * a header line and one row per organism with the columns taxid, name, symbol, gtf (the annotation;
 * a relative path is taken from the working directory); lines starting with # are comments.
 */
public class ConfigManager {

  public static final String ORGANISMS = "config/organisms.tsv";

  static HashMap<Integer, Organism> by_taxid = null;
  static HashMap<String, Organism> by_name = new HashMap<String, Organism>();

  static synchronized void init() {
    if ( by_taxid != null ) return;
    by_taxid = new HashMap<Integer, Organism>();
    try(BufferedReader br = new BufferedReader(new InputStreamReader(
        ConfigManager.class.getClassLoader().getResourceAsStream(ORGANISMS)))) {
      boolean header = true;
      for(String l = br.readLine(); l != null; l = br.readLine()) {
        if ( l.isBlank() || l.startsWith("#") ) continue;
        if ( header ) {
          header = false;
          continue;
        }
        String[] sp = l.split("\t");
        Organism o = new Organism(sp[1], sp[2], new File(sp[3]));
        by_taxid.put(Integer.parseInt(sp[0].trim()), o);
        by_name.put(sp[1], o);
      }
    } catch(IOException | RuntimeException e) {
      throw new FRuntimeException("cannot read organism settings %s: %s", e, ORGANISMS, e.getMessage());
    }
  }

  /** null if the taxid is unknown */
  public static Organism getGenomicOrganism(int taxid) {
    init();
    return by_taxid.get(taxid);
  }

  /** by name; an unknown name gives null, or throws if strict */
  public static Organism getGenomicOrganism(String name, boolean strict) {
    init();
    Organism o = by_name.get(name);
    if ( o == null && strict ) throw new FRuntimeException("unknown organism %s, known are %s", name, by_name.keySet());
    return o;
  }
}
