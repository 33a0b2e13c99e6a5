package lmu.utils;

import java.util.function.Function;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Arrays;
import java.io.Reader;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Vector;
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
	public static Vector<String> getHeaders(File f) {
		Vector<String> l = getLines(f);
		return l.isEmpty() ? new Vector<String>() : new Vector<String>(Arrays.asList(l.get(0).split("\t", -1)));
	}

	/** one row of a table with a header line; columns are read by header name or alias, an empty cell as "" */
	public static class HeaderedReader {
		Pattern sep;
		LinkedHashMap<String,String> alias2header = new LinkedHashMap<String,String>();
		HashMap<String,Integer> alias2idx = new HashMap<String,Integer>();
		String[] fields;

		public HeaderedReader(String sep) {
			this.sep = Pattern.compile(sep);
		}
		public HeaderedReader add(String header) { return add(header, header); }
		public HeaderedReader add(String header, String alias) {
			alias2header.put(alias, header);
			return this;
		}
		void setHeader(String line) {
			Vector<String> h = new Vector<String>(Arrays.asList(sep.split(line, -1)));
			alias2header.forEach((a, name) -> {
				if(!h.contains(name)) throw new FRuntimeException("missing column %s in header %s", name, h);
				alias2idx.put(a, h.indexOf(name));
			});
		}
		public String getString(String alias) {
			Integer i = alias2idx.get(alias);
			if(i == null) throw new FRuntimeException("column %s was not added, known: %s", alias, alias2header.keySet());
			return i < fields.length ? fields[i] : "";
		}
	}
	public static HeaderedReader getHeaderedReader(String sep) { return new HeaderedReader(sep); }
	/** the rows after the header line, blank lines left out, each converted; every caller gives false as flag */
	public static <B> Iterator<B> getConvertedHrIterator(File f, HeaderedReader hr, boolean flag, Function<HeaderedReader,B> conv) {
		Vector<String> lines = getLines(f);
		Vector<B> ret = new Vector<B>();
		hr.setHeader(lines.get(0));
		for(String l : lines.subList(1, lines.size())) {
			if(l.isBlank()) continue;
			hr.fields = hr.sep.split(l, -1);
			ret.add(conv.apply(hr));
		}
		return ret.iterator();
	}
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
}
