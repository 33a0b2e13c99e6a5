package lmu.utils;

import java.io.Reader;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;

public class FileUtils {
	public static BufferedReader getReader(File f) throws IOException {
		return new BufferedReader(new FileReader(f));
	}
	public static PrintWriter getWriter(File f) {
		try {
			return new PrintWriter(new FileWriter(f));
		} catch(IOException e) {
			throw new UncheckedIOException("cannot write " + f, e);
		}
	}
	public static Vector<String> getLines(File f) {
		try(BufferedReader br = getReader(f)) {
			Vector<String> ret = new Vector<String>();
			for(String l; (l = br.readLine()) != null; ) ret.add(l);
			return ret;
		} catch(IOException e) {
			throw new UncheckedIOException("cannot read " + f, e);
		}
	}

	/**
	 * Splits records at a separator regex ("\t", ",", "\\s+", ...); empty fields, trailing ones
	 * included, are kept.
	 */
	public static class RecordIterator {
		Pattern sep;

		public RecordIterator(String separator) {
			sep = Pattern.compile(separator);
		}
		public String[] split(String line) {
			return sep.split(line, -1);
		}
	}
	public static StringBuffer getContentBuffer(Reader r) {
		StringBuffer sb = new StringBuffer();
		try(Reader in = r) {
			char[] buf = new char[8192];
			for(int n; (n = in.read(buf)) > 0; ) sb.append(buf, 0, n);
		} catch(IOException e) {
			throw new UncheckedIOException("cannot read", e);
		}
		return sb;
	}
	public static StringBuffer getContentBuffer(File f) {
		return new StringBuffer(new String(getBinaryData(f)));
	}
	public static byte[] getBinaryData(File f) {
		try {
			return Files.readAllBytes(f.toPath());
		} catch(IOException e) {
			throw new UncheckedIOException("cannot read " + f, e);
		}
	}
	/** the first line split at tabs */
	public static Vector<String> getHeaders(File f) { return getHeaders(f, "\t"); }
	public static void writeBinaryToFile(byte[] data, File f) {
		try {
			Files.write(f.toPath(), data);
		} catch(IOException e) {
			throw new UncheckedIOException("cannot write " + f, e);
		}
	}
	/** the path of target relative to the directory base, with '/' */
	public static String getRelativePath(File base, File target) {
		return base.getAbsoluteFile().toPath().normalize().relativize(target.getAbsoluteFile().toPath().normalize()).toString().replace(File.separatorChar, '/');
	}
	/** the lines as a set */
	public static HashSet<String> readSet(File f) { return new HashSet<String>(getLines(f)); }
	/** a writer to dir/name, creating dir if missing */
	public static PrintWriter getWriter(File dir, String name) {
		dir.mkdirs();
		return getWriter(new File(dir, name));
	}

	/** with skip_empty, empty lines are left out */
	public static Vector<String> getLines(File f, boolean skip_empty) {
		return skip_empty ? ObjectGetter.filter(getLines(f), l -> l.length() > 0) : getLines(f);
	}
	public static ClosableIterator<String> getLineIterator(File f) {
		Iterator<String> it = getLines(f).iterator();
		return new ClosableIterator<String>() {
			public boolean hasNext() { return it.hasNext(); }
			public String next() { return it.next(); }
		};
	}
	/** every line split at the separator regex */
	public static Iterator<String[]> getFieldSetIterator(File f, String sep) {
		StringSplitter sp = getRecordSplitter(sep);
		return ObjectGetter.map(getLines(f), sp::split).iterator();
	}
	/** one path a line */
	public static Vector<File> readPaths(File f) { return ObjectGetter.map(getLines(f, true), l -> new File(l.trim())); }
	/** dir null: the default temporary directory */
	public static File createTmpFile(File dir, String prefix, String suffix) {
		try {
			return File.createTempFile(prefix, suffix, dir);
		} catch(IOException e) {
			throw new UncheckedIOException("cannot create a temporary file in " + dir, e);
		}
	}

	public static class StringSplitter extends RecordIterator {
		public StringSplitter(String separator) { super(separator); }
	}
	public static StringSplitter getRecordSplitter(String sep) { return new StringSplitter(sep); }

	/** the fields of one record, read by position */
	public static class Converter {
		String[] fields;
		public void set(String[] fields) { this.fields = fields; }
		public int toInt(int col) { return Integer.parseInt(fields[col].trim()); }
		public double toDbl(int col) { return SimpleTypeConverter.toDouble(fields[col]); }
	}

	/** the fields of one record, read by the column names of a header line */
	public static class HeaderedReader {
		StringSplitter sp;
		Vector<String> required = new Vector<String>();
		HashMap<String,Integer> cols = new HashMap<String,Integer>();
		String[] fields;

		public HeaderedReader(String sep) { sp = getRecordSplitter(sep); }
		/** columns the header must have */
		public HeaderedReader add(String... headers) {
			Collections.addAll(required, headers);
			return this;
		}
		void setHeader(String line) {
			String[] h = sp.split(line);
			for(int i = 0; i < h.length; i++) cols.put(h[i], i);
			for(String r : required) if(!cols.containsKey(r)) throw new FRuntimeException("column %s missing in header: %s", r, line);
		}
		public String getString(String name) { return fields[cols.get(alias2header.getOrDefault(name, name))]; }
		public double getDbl(String name) { return SimpleTypeConverter.toDouble(getString(name)); }
		public boolean getBool(String name) { return Boolean.parseBoolean(getString(name).trim()); }
		public int getInt(String name) { return Integer.parseInt(getString(name).trim()); }
		HashMap<String,String> alias2header = new HashMap<String,String>();
		/** a column the header must have, read by its alias */
		public HeaderedReader add(String header, String alias) {
			alias2header.put(alias, header);
			return add(header);
		}
		public File getFile(String name) { return new File(getString(name)); }
	}
	public static HeaderedReader getHeaderedReader(String sep) { return new HeaderedReader(sep); }
	/** the first line is the header; f is applied to the reader set to each further line */
	public static <A> Iterator<A> convertHeadered(Iterator<String> lines, HeaderedReader hr, Function<HeaderedReader,A> f) {
		hr.setHeader(lines.next());
		Vector<A> ret = new Vector<A>();
		while(lines.hasNext()) {
			hr.fields = hr.sp.split(lines.next());
			ret.add(f.apply(hr));
		}
		return ret.iterator();
	}
	/** the fields of the first line */
	public static Vector<String> getHeaders(File f, String sep) { return ObjectGetter.toVector(getRecordSplitter(sep).split(getLines(f).get(0))); }
	/** convertHeadered on the lines of f, with skip_empty without the empty ones */
	public static <A> Iterator<A> getConvertedHrIterator(File f, HeaderedReader hr, boolean skip_empty, Function<HeaderedReader,A> fn) {
		return convertHeadered(getLines(f, skip_empty).iterator(), hr, fn);
	}
	/** the header line sets hr's columns; then hr is returned set to each further non-empty line in turn */
	public static Iterator<HeaderedReader> getHrIterator(File f, HeaderedReader hr) {
		Iterator<String> lines = getLines(f, true).iterator();
		hr.setHeader(lines.next());
		return new Iterator<HeaderedReader>() {
			public boolean hasNext() { return lines.hasNext(); }
			public HeaderedReader next() {
				hr.fields = hr.sp.split(lines.next());
				return hr;
			}
		};
	}
	/** an iterator over a resource (the lines of getLineIterator are read at once) */
	public interface ClosableIterator<A> extends Iterator<A> {
	}
	/** key column to value column (0-based) of the lines of f that have both; a later key wins */
	public static HashMap<String,String> readMap(File f, String sep, int key_col, int value_col) {
		HashMap<String,String> ret = new HashMap<String,String>();
		for(String line : getLines(f, true)) {
			String[] fields = getRecordSplitter(sep).split(line);
			if(fields.length > Math.max(key_col, value_col)) ret.put(fields[key_col], fields[value_col]);
		}
		return ret;
	}
	/**
	 * the fields cols of each line split at the separator regex, after the header line if header;
	 * lines starting with comment (unless null) and blank lines are skipped
	 */
	public static Vector<String[]> readCols(boolean header, File f, String comment, String separator, int[] cols) {
		Vector<String[]> ret = new Vector<String[]>();
		RecordIterator ri = new RecordIterator(separator);
		for(String l : getLines(f)) {
			if(l.isBlank() || comment != null && l.startsWith(comment)) continue;
			if(header) {
				header = false;
				continue;
			}
			String[] sp = ri.split(l), row = new String[cols.length];
			for(int i = 0; i < cols.length; i++) row[i] = sp[cols[i]];
			ret.add(row);
		}
		return ret;
	}
	/** every line split at the separator regex */
	public static Vector<String[]> getFieldSets(File f, String sep) { return ObjectGetter.toVector(getFieldSetIterator(f, sep)); }
}
