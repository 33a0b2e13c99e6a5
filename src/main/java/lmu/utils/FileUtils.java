package lmu.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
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
}
