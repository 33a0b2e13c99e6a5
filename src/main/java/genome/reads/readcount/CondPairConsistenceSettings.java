/*
 * Holds, for one pair of conditions, the allowed mappers, counters, count types, downsampling
 * types and diff methods read from one row of a tab-separated table. read builds one instance per
 * row, keyed by its ordered condition pair. isValid checks a ReadCountSetting and a method name
 * against every set and appends the first mismatch to a buffer. The getDiffMethods2Use overloads
 * check mapper, count type and downsampling type, then keep those methods of a DiffDiffCheck that
 * are allowed.
 */
package genome.reads.readcount;

import static lmu.utils.ObjectGetter.buildReverseMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapToSet;

import genome.reads.readcount.DownSampleType.COUNTER;
import genome.reads.readcount.DownSampleType.CountType;
import genome.reads.readcount.DownSampleType.DSTYPE;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;
import lmu.utils.tuple.Tuple3;

/**
 * setting the idea is we define for different combinations of conditions prefered settings
 *
 */
public class CondPairConsistenceSettings {
	
	UPair<String> condpair;
	public HashSet<COUNTER> counters = new HashSet<>();
	public HashSet<String> mapper;
	public HashSet<CountType> countTypes;
	public HashSet<DSTYPE> dstypes;
	public HashSet<String> diffmethods;
	
	CondPairConsistenceSettings(ObjectGetter og) {
		condpair = UPair.createU(og.getString("cond1"),og.getString("cond2"));
		mapper = og2Set(og,"mapper",s -> s);
		// Without a counter column, OWN is the only allowed counter.
		if (!og.gotHeader("counter")) {
			counters.add(COUNTER.OWN);
		} else {
			counters = og2Set(og,"counter",s -> COUNTER.get(s));
		}
		countTypes = og2Set(og,"counttype",s -> CountType.get(s));
		dstypes = og2Set(og,"dstype",s -> DSTYPE.get(s));
		diffmethods = og2Set(og,"diffmethods",s -> s);		
	}
	
	/**
	 * Returns false so a caller can record the message and reject in one statement.
	 */
	static boolean reportError(StringBuffer sb,String fmt,Object... info) {
		sb.append(String.format(fmt,info));
		return false;
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, so each call appends at most one
	 * message.
	 */
	public boolean isValid(ReadCountSetting rcs,String diffmethod,StringBuffer sb) {
		if (!mapper.contains(rcs.mapper)) return reportError(sb, "mapper: %s not in %s", rcs.mapper,mapper);
		if (!countTypes.contains(rcs.ctype)) return reportError(sb, "counter: %s not in %s", rcs.ctype,countTypes);
		if (!dstypes.contains(rcs.dstype)) return reportError(sb, "dstype: %s not in %s", rcs.dstype,dstypes);
		if (!counters.contains(rcs.counter)) return reportError(sb, "counter: %s not in %s", rcs.counter,counters);
		boolean valid = false;
		// The name is tried as given, then upper-cased, then lower-cased; e.g. 'DESeq' matches a
		// stored 'deseq' on the third try, while a stored mixed-case entry matches only its exact
		// spelling.
		for (int i = 0 ; !valid && i < 3; i++) {
			String totest = i == 0 ? diffmethod : (i == 1 ? diffmethod.toUpperCase() : diffmethod.toLowerCase());
			if (diffmethods.contains(totest)) {
				valid = true;	
			} 
		}
		if (!valid) return reportError(sb,"diffmethod: %s not in : %s",diffmethod,diffmethods);
		return valid;
	}
	
	@Override
	public String toString() {
		return String.format("counters: %s counttypes: %s dstypes: %s diffmethods: %s", counters, countTypes,dstypes,diffmethods);
	}

	/**
	 * Returns null rather than an empty map for a null file.
	 */
	public static HashMap<UPair<String>, CondPairConsistenceSettings>  read(File f) {		
		if (f == null) return null;		
		DataTable<ObjectGetter> dt = DataTable.readFile(f,"\t");
		return buildReverseMap(map(dt.data,og -> new CondPairConsistenceSettings(og)), c -> c.condpair);
	}

	/**
	 * get the allowed diff methods if mapper, count type and downsample type are allowed
	 */
	public Vector<String> getDiffMethods2Use(ReadCountSetting rcs, DiffDiffCheck ddc) {
		// Unlike isValid, the counter set is not checked here and method names must match exactly.
		if (
				mapper.contains(rcs.mapper) &&				
				countTypes.contains(rcs.ctype) &&
				dstypes.contains(rcs.dstype)
				) {
			return filter(ddc.method2results.keySet(), m -> diffmethods.contains(m));
		} else return new Vector<>();
	}
	
	/**
	 * The key's parts are the mapper, the (count type, downsampling type) pair and the result
	 * holder whose methods are filtered.
	 */
	public Vector<String> getDiffMethods2Use(Tuple3<String,Pair<CountType,DSTYPE>,DiffDiffCheck> key) {
		if (
				mapper.contains(key.get0()) &&				
				countTypes.contains(key.get1().getFirst()) &&
				dstypes.contains(key.get1().getSecond())
				) {
			return filter(key.get2().method2results.keySet(), m -> diffmethods.contains(m));
		} else return new Vector<>();
	}

	/**
	 * same check with the settings given separately instead of a ReadCountSetting
	 */
	public Vector<String> getDiffMethods2Use(String mapper,CountType countType,DSTYPE dsType, DiffDiffCheck data) {
		if (
				this.mapper.contains(mapper) &&				
				countTypes.contains(countType) &&
				dstypes.contains(dsType)
				) {
			return filter(data.method2results.keySet(), m -> diffmethods.contains(m));
		} else return new Vector<>();
	}

	
	/**
	 * apply the function and build HashSet from given results
	 */
	static <A> HashSet<A> og2Set(ObjectGetter og, String n, Function<String,A> e2e) {
		// Splits the column value at commas and converts each part; repeated entries collapse into
		// one, and spaces around commas stay part of the entry.
		return mapToSet(og.getString(n).split(","), s -> e2e.apply(s));
	}
	
}
