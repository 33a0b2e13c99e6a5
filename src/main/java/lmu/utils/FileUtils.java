package lmu.utils;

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
	/** one path a line; blank lines are skipped */
	public static Vector<File> readPaths(File f) {
		Vector<File> ret = new Vector<File>();
		for(String l : getLines(f)) if(!l.isBlank()) ret.add(new File(l.trim()));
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
}
