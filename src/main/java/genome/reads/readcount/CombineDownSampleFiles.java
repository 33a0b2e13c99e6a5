package genome.reads.readcount;

import static lmu.utils.DataTable.buildTable;
import static lmu.utils.NumUtils.sum;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filteredSize;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.toSet;
import static lmu.utils.ObjectGetter.toVector;

import java.io.File;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.DataTable.HeaderGetterManager;
import lmu.utils.FileUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.SimpleOptionParser;

/**
 * combine (downsampled) count-files into one rectangular table
 * the rows of all files are put below each other (using the columns of the lead file)
 * and a TOTAL row is added that sums up the count columns
 * some header are
 * 
 * geneid	gclen	reads	frags	fraction	ll	pll	deviation	reads.ds	frags.ds	frags_post_mis.frags_orig_ration ...
 * 
 * count columns are the ones ending with .reads, .frags or .ds
 *
 */
public class CombineDownSampleFiles {

	/**
	 * Columns whose name ends with one of these suffixes are summed in the TOTAL row.
	 */
	static HashSet<String> COUNT_SUFFIXES = ObjectGetter.toSet(".reads",".frags",".ds");
	static final double VALUE_IF_MISSING = 0;
	
	static final String GENEID = "geneid";
	static final String TOTAL_GENEID = "TOTAL";
	
	public static interface HeaderGetter {
		Object get(String header);		
	}
	
	static class ExtendedObjectGetter implements HeaderGetter {
		ObjectGetter og;
		HashSet<String> known_headers;
		ExtendedObjectGetter(ObjectGetter og,HashSet<String> known_headers) {
			this.og = og;
			this.known_headers = known_headers;
		}
		@Override
		public Object get(String header) {			
			// A column missing from this file reads as 0, so rows from files with fewer columns
			// still fill the lead file's columns and add nothing to sums.
			return known_headers.contains(header) ? og.get(header) : VALUE_IF_MISSING;			
		}
	}
	
	/**
	 * a faked row with the sum of the count columns over all rows
	 *
	 */
	static class TotalGetter implements HeaderGetter {
		Vector<HeaderGetter> alldata;
		TotalGetter(Vector<HeaderGetter>  alldata) {
			this.alldata = alldata;
		}
		
		
		@Override
		public Object get(String header) {
			if (header.equals(GENEID)) return TOTAL_GENEID;
			// Non-count columns, e.g. fractions, get an empty cell in the TOTAL row.
			if (filteredSize(COUNT_SUFFIXES, s -> header.endsWith(s)) == 0) return ""; // not a value we consider, e.g. fraction value
			// Values are summed from their string form, so every count cell must parse as a
			// double.
			return sum(alldata,d -> Double.parseDouble(""+d.get(header)));
		}
	}

	static class CachedDataTable {
		HashSet<String> known_headers;
		Vector<HeaderGetter> data;
		Vector<String> headers;
		public CachedDataTable(File f) {
			DataTable<ObjectGetter> dt = DataTable.readFile(f, "\t");
			headers = toVector(dt.header.getHeaderNames());
			known_headers = toSet(dt.header.getHeaderNames());
			// Existing TOTAL rows are dropped so an already combined file is not counted twice.
			data = filter(
					map(dt.data,o -> new ExtendedObjectGetter(o,known_headers)),
					eo -> !eo.get(GENEID).equals(TOTAL_GENEID)
					);
		}
	}
	
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("lead","toadd","o");
		cmd.setFile("lead");		
		cmd.setFile("toadd");
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[]{cmd})) return;
		
		CachedDataTable lead = new CachedDataTable(cmd.getFile("lead"));		
		Vector<CachedDataTable> others = map(FileUtils.readPaths(cmd.getFile("toadd")),f -> new CachedDataTable(f));
		Vector<HeaderGetter> data = new Vector<>();
		data.addAll(lead.data);
		apply(others,cdt -> data.addAll(cdt.data));
		// The total sums over a copy taken before it is appended, so its own row is not part of
		// the sum.
		data.add(new TotalGetter(ObjectGetter.cloneVector(data)));
		HeaderGetterManager<HeaderGetter> hgm = new HeaderGetterManager<>();
		// Only the lead file's columns are written; extra columns of added files are dropped.
		for (String h : lead.headers) {
			hgm.add(h, o -> o.get(h));
		}
		buildTable(data,hgm).writeCSV(cmd.getFile("o"));
	}

}
