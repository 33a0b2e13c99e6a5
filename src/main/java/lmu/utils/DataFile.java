/*
 * Reads a delimited text file into a list of records whose column values are typed by inspecting
 * every value of each column. read first settles the separator, auto-detecting it from the first
 * two non-comment lines when none is set. It then either hands the input to a CsvReader or splits
 * lines itself, collecting the cells column by column. Each column goes through TYPES.autodetect,
 * which picks STRING, BOOLEAN, DOUBLE, INT or LONG and converts the values, and these are appended
 * to per-line records built by ObjectGetterHeader. Setters must be called before read, and
 * header2type keeps each column's detected type until the next read.
 */
package lmu.utils;

import com.csvreader.CsvReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class DataFile<A>{

	Logger log = LogConfig.getLogger();

	/**
	 * Column types; autodetect only ever returns STRING, BOOLEAN, DOUBLE, INT or LONG, never one
	 * of the set types.
	 */
	enum TYPES{
		INT,
		LONG,
		DOUBLE,
		BOOLEAN,
		STRING,
		STRINGSET,
		DOUBLESET,
		LONGSET;

		public Object convert(){
			return null;
		}
		/**
		 * Converts only INT and DOUBLE, and every other type yields null; malformed input
		 * propagates as a NumberFormatException.
		 */
		public static Object convert(TYPES t, String value){
			switch (t) {
			case INT:
				return Integer.parseInt(value);
			case DOUBLE:
				return Double.parseDouble(value);
			}
			return null;
		}
		/**
		 * Decides one column's type from all its cells and returns that type with the values, one
		 * per input row in the same order. Null, empty and NA_str cells count as missing and
		 * become null. The order of precedence is as follows. Any cell that is neither boolean nor
		 * a number makes the column STRING and returns the original strings. Otherwise any
		 * true/false makes it BOOLEAN. Otherwise any fraction, exponent or NaN makes it DOUBLE.
		 * Otherwise the column is INT, or LONG when a value overflows int.
		 */
		public static Pair<TYPES, Vector> autodetect(String header, Vector<String> data, String NA_str){
			Logger log = LogConfig.getLogger(); 
			boolean is_string = false;
			boolean got_number = false;
			boolean got_fractional = false;
			boolean boole_found = false;
			HashMap<Integer,Boolean> inf_overrides = new HashMap<Integer, Boolean>();
			HashSet<Integer> missing = new HashSet<Integer>();
			HashSet<Integer> nanSet = new HashSet<Integer>();
			for (int i = 0; i < data.size(); i++) {
				String value = data.get(i);
				if (value == null || value.length() == 0 || (NA_str != null && NA_str.equals(value))){
					missing.add(i);
					continue;
				}
				// Checked before the number pattern, so "TRUE" or "False" only raises the flag
				// here and is converted later in the boolean branch.
				if (BOOLE_PATTERN.matcher(value).matches()){
					boole_found = true;
					continue;
				}
				Matcher matcher = NUM_PATTERN.matcher(value);
				// The match must cover the whole cell, so "12abc", or "1e5" with its unsigned
				// exponent, fails here; the scan stops at the first such cell because the column
				// is then STRING.
				if (!matcher.matches()){
					got_number = false;
					is_string = true;
					log.trace(header + " is not a number due: " + value + " set is_string (i:" + i + ")");
					break;
				}
				if(i == 0){
					log.trace("found number: " + matcher.group() + " for " + header + "\n");
				}
				got_number = true;
				if(matcher.group(2) != null){
					// infinity found, the sign decides between max and min value
					inf_overrides.put(i, null == matcher.group(1));
				}
				// NA is treated as a missing value
				if(null != matcher.group(3)){
					missing.add(i);
				}
				// NaN forces the column to double
				if(null != matcher.group(4)){ 
					got_fractional = true;
					nanSet.add(i);
				}
				// Group 6 is a fractional part with '.' or ',', group 7 an exponent. "3.5", "3,5"
				// and "1e+05" make the column DOUBLE.
				if(null != matcher.group(6) || null != matcher.group(7)){
					got_fractional = true;
				}
			}
			log.trace("header: %s after checking got number: %s decimal: %s got string: %s\n",header,got_number+"",got_fractional+"",is_string+"");
			if(is_string){
				return new Pair<TYPES, Vector>(STRING, data);
			}else if(boole_found){
				Vector res = new Vector();
				for (int i = 0; i < data.size(); i++) {
					// Boolean.parseBoolean is true only for "true" in any case, so any numeric
					// cell in this column becomes false; missing cells stay null.
					res.add(missing.contains(i) ? null : Boolean.parseBoolean(data.get(i).toLowerCase()));
				}
				return new Pair<TYPES, Vector>(BOOLEAN,res);
			}else if (got_fractional){
				StringConverter ddc = SimpleTypeConverter.getConverter("double", false);
				Vector<Double> res = new Vector<Double>();
				for (int i = 0; i < data.size(); i++) {
					// Explicit NaN cells become Double.NaN rather than null, so they stay distinct
					// from missing values.
					if(nanSet.contains(i)){
						res.add(Double.NaN);
					}else{
						if(missing.contains(i)){
							res.add(null);
						}else{
							// Remaining cells, including infinities and comma decimals such as
							// "3,5", go through the shared double converter.
							res.add((Double) ddc.convert(data.get(i)));
						}
					}
				}
				return new Pair<TYPES, Vector>(DOUBLE, res);
			}else{
				// now we know we have integers or long values
				// first try ints, then longs
				Vector<Integer> ints = new Vector<Integer>();
				Vector<Long> longs = new Vector<Long>();
				// Two passes over the column: t == 0 parses ints, t == 1 longs. A
				// NumberFormatException from Integer.parseInt, e.g. for "3000000000", lands in the
				// catch and starts the long pass; if that fails too, the method falls through to
				// null.
				for (int t = 0; t < 2; t++) {
					try{
						for (int j = 0; j < data.size(); j++) {
							if(nanSet.contains(j)){
								ints.add(null);
							}
							if(missing.contains(j)){
								if(t == 0){
									ints.add(null);
								}else{
									longs.add(null);
								}
							}else{
								// infinity overrides
								Boolean positive_inf = inf_overrides.get(j);
								if(positive_inf==null){
									if(t == 0){
										ints.add(Integer.parseInt(data.get(j)));
									}else{
										longs.add(Long.parseLong(data.get(j)));
									}
								}else{
									if(t == 0){
										// Infinity maps to the type's extremes: "inf" gives
										// Integer.MAX_VALUE and "-Inf" gives Integer.MIN_VALUE.
										ints.add(positive_inf ? Integer.MAX_VALUE : Integer.MIN_VALUE);
									}else{
										longs.add(positive_inf ? Long.MAX_VALUE : Long.MIN_VALUE);
									}
								}
							}
						}
						if(t==0){
							return new Pair<TYPES, Vector>(INT, ints);
						}else {
							return new Pair<TYPES, Vector>(LONG, longs);
						}
					}catch (Exception e) {
						log.trace(header + " is not int due to error: " + e.getMessage());
					}
				}
			}
			return null;
		}
	}
	/**
	 * Column names, set by setHeaders, read from the input, or filled as field1..fieldN by
	 * initHeaders.
	 */
	String[] headers = null;
	Vector<TYPES> types = new Vector<TYPES>();
	public void setCSV(boolean iscsv) {
		this.iscsv = iscsv;
	}
	public String[] getHeaders() {
		return headers;
	}
	/**
	 * Used as a regular expression for splitting lines, while CsvReader receives only its first
	 * character as delimiter.
	 */
	String separator = null;
	boolean iscsv = false;
	boolean contains_header = true;
	Vector<Pattern> pos2setsep = new Vector<Pattern>();
	/**
	 * Maximum number of data lines to read; zero or negative reads all of them.
	 */
	int peaksize = -1;
	public void setSeparator(String string) {
		// The word "tab" in any case stands for a tab character.
		if (string != null && string.equalsIgnoreCase("tab")){
			string = "\t";
		}
		separator = string;
	}
	public void setPeakSize(int i) {
		peaksize = i;
	}
	public void setHeaders(String[] headers) {
		this.headers = headers;
	}
	/**
	 * whether the first line holds the header names; when reading as csv the header line is always read
	 * @param contains_header
	 */
	public void setContainsHeader(boolean contains_header) {
		this.contains_header = contains_header;
	}

	/**
	 * Creates the column-major storage, one vector per header in rows. It acts only while rows is
	 * empty, so calling it before every data line sets the columns up once. When no names are
	 * known, the columns are named after the first line's field count, e.g. len 3 gives field1,
	 * field2, field3.
	 */
	void initHeaders(int len, Vector<Vector<String>> rows){
		if(rows.size() > 0){
			return;
		}
		if(this.headers == null){
			this.headers = new String[len];
			for (int i = 0; i < len; i++) {
				headers[i] = "field"+(i+1);
			}
		}
		for (int i = 0; i < headers.length; i++) {
			rows.add(new Vector<String>());
		}
	}

	public static String auto_detect_separator(File f){
		return auto_detect_separator(f, (Vector<String>) null);
	}
	public static String auto_detect_separator(File f, String... comment_signs){
		return auto_detect_separator(f, ObjectGetter.toVector(comment_signs));
	}
	/**
	 * Guesses the split regex from the first two non-comment lines. A candidate is taken when it
	 * splits the first line into more than one field and the two lines' counts differ by at most
	 * one; with a single line, tab is taken. For example, with "a,b,c" then "1,2,3", tab gives one
	 * field and is skipped, while comma gives 3 and 3 and is returned. An empty file or no fitting
	 * candidate yields "\\s+".
	 */
	public static String auto_detect_separator(File f, Collection<String> comment_signs){
		try{
			BufferedReader reader = FileUtils.getReader(f);
			String l1 = readNextLine(reader, comment_signs);
			String l2 = readNextLine(reader, comment_signs);
			reader.close();
			if(l1 == null){
				return "\\s+";
			}
			String[] seps = {"\t",",",";"," "};
			String[] seps1 = {"\t",",",";"," "};
			if(l2 != null && seps1.length < seps.length){
				seps = seps1;
			}
			String retA = null;
			for(String u : seps){
				String[] s1 = null;
				try{
					s1 = l1.split(u);
				}catch(PatternSyntaxException pse){
					continue;
				}
				if(l2 == null){
					retA = u;
					break;
				}
				String[] s2 = l2.split(u);
				if(Math.abs(s1.length - s2.length) > 1 || s1.length == 1){
					continue;
				}
				retA = u; break;
			}
			if(retA == null){
				retA ="\\s+";
			}
			return retA;
		}catch(IOException e ){
			throw new RuntimeException("i/o error: "+e.getMessage()+" while auto-detecting separator from : "+f.getAbsolutePath(),e);
		}
	}
	/**
	 * Prints the header names found by CsvReader, with the first character of the separator as
	 * delimiter.
	 */
	public static void printHeaderOverview(File file, String separator) {
		if(separator == null){
			separator = DataFile.auto_detect_separator(file);
		}
		if(separator.equalsIgnoreCase("tab")){
			separator = "\t";
		}
		try{
			CsvReader csv = new CsvReader(new FileReader(file),separator.charAt(0));
			if(!csv.readHeaders()){
				throw new RuntimeException("could not read csv headers from file: "+file.getAbsolutePath());
			}
			System.out.printf("read csv headers: %d\n", csv.getHeaderCount());
			String[] headers = new String[csv.getHeaderCount()];
			for(int i = 0; i < csv.getHeaderCount() ; i++){
				headers[i] = csv.getHeader(i);
				System.out.printf("csv header[%d] = %s\n",i, headers[i]);
			}
			csv.close();
		}catch (IOException e) {
			throw new RuntimeException("i/o error: "+e.getMessage()+" while creating header overview for "+file.getAbsolutePath());
		}
	}
	// use UK locale as default
	static {
		// Sets the default locale for the whole JVM once, when this class is loaded, so
		// locale-sensitive parsing and formatting in the process follow UK conventions afterwards.
		Locale.setDefault(Locale.UK);
	}
	static Pattern BOOLE_PATTERN = Pattern.compile("(true|false)", Pattern.CASE_INSENSITIVE);
	/**
	 * Groups 1 to 4 are the optional minus, infinity in any case, NA and NaN; autodetect reads all
	 * groups by number, so inserting a capturing group earlier shifts every index it uses.
	 */
	static Pattern NUM_PATTERN = Pattern.compile("(-)?(?:([Ii][Nn][fF])|(NA)|(NaN)|(\\d+((?:\\.|,)\\d+)?([e|E][-|+]\\d+)?))");
	static Pattern EVAL_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}");
	boolean fillup_with_null = true;
	public void setFillUpWithNull(boolean b) {
		fillup_with_null = b;
	}
	

	String nullstr = null;
	public void setNullString(String s){
		nullstr = s;
	}
	public Vector<ObjectGetter<A>> read(File file){
		return read(file, null);
	}
	HashSet<String> comment_signs = new HashSet<String>();
	public void addCommentSigns(String... signs){
		ObjectGetter.apply(signs, sig->comment_signs.add(sig));
	}
	/**
	 * A line is a comment when it starts with any of the signs; a null line and an empty sign set
	 * never count, which lets readNextLine stop at end of input.
	 */
	static boolean isComment(String s, Collection<String> comment_signs){
		if(comment_signs == null || s == null || comment_signs.size() == 0){
			return false;
		}
		for(String cs : comment_signs){
			if(s.startsWith(cs))
				return true;
		}
		return false;
	}
	/**
	 * Skips comment lines and returns the next other line, or null at end of input; empty lines
	 * are returned as they are.
	 */
	static String readNextLine(BufferedReader reader, Collection<String> comment_signs) throws IOException{
		String line;
		do{
			line = reader.readLine();
		}while(isComment(line, comment_signs));
		return line;
	}
	HashMap<String, TYPES> header2type = new HashMap<String, TYPES>();
	/**
	 * Input comes either from the given Reader, which is always parsed by CsvReader, or from the
	 * file. When a Reader is passed, the separator must already be set, because auto-detection and
	 * the split pattern are skipped.
	 */
	public Vector<ObjectGetter<A>> read(File file, Reader in){
		log.debug("will read %s comments: %s",file,comment_signs);
		if(separator == null && in == null){
			separator = auto_detect_separator(file, comment_signs);
		}

		CsvReader csvR = null;

		Pattern patn = in != null ? null : Pattern.compile(separator);
		Vector<Vector<String>> rows = new Vector<Vector<String>>();
		try {
			log.debug("will read from %s csv: %s headeR: %s sep: >%s<\n", (file == null ? null : file.getAbsolutePath()), iscsv, contains_header, separator);
			if (in != null) {
				csvR = new CsvReader(in, separator.charAt(0));
				csvR.setCaptureRawRecord(false);
			}
			if (csvR == null && iscsv) {
				csvR = new CsvReader(FileUtils.getReader(file), separator.charAt(0));
				csvR.setCaptureRawRecord(false);
				// CsvReader knows one comment character, so only the first character of the single
				// sign is used.
				if(comment_signs.size() == 1){
					csvR.setComment(comment_signs.iterator().next().charAt(0));
					csvR.setUseComments(true);
				}else{
					if(comment_signs.size() > 1){
						// the csv reader supports only one comment sign, fall back to line reading
						csvR.close();
						csvR = null;
					}
				}
			}
			
			BufferedReader reader = null;
			if(csvR == null)
				reader = FileUtils.getReader(file);

			String line = null;
			// CsvReader input always treats its first record as the header, regardless of
			// contains_header.
			if (contains_header || csvR != null) {
				if (csvR != null) {
					if (!csvR.readHeaders()) {
						throw new RuntimeException("could not read csv headers from file: " + file.getAbsolutePath());
					}
					headers = new String[csvR.getHeaderCount()];
					for (int i = 0; i < csvR.getHeaderCount(); i++) {
						headers[i] = csvR.getHeader(i);
					}
					initHeaders(headers.length, rows);
				} else {
					line = readNextLine(reader, comment_signs);
					// A line such as "#Format: a b c (extra)" is cut to the text between the
					// prefix and the first '(', here "a b c ".
					if (line.startsWith("#Format: ")) {
						int end = line.indexOf('(');
						line = line.substring("#Format: ".length(), end < 0 ? line.length() : end);
					}

					headers = patn.split(line);
					// When the separator does not split the header line, it is split again on
					// single spaces.
					if (headers.length == 1) {
						headers = line.split(" ");
					}
					initHeaders(headers.length, rows);
				}

			}

			FileUtils.RecordIterator rit = new FileUtils.RecordIterator(separator);
			String[] entries = null;
			int ln_counter = 0;
			while (true) {
				if (csvR == null) {
					String data_line = readNextLine(reader, comment_signs);
					if(null == data_line)
						break;
					if (data_line.length() == 0)
						continue;

					entries = rit.split(data_line);
					initHeaders(entries.length, rows);
					// Short lines are padded with null cells, which autodetect treats as missing.
					// Longer lines, or short ones when padding is off, throw with a listing of
					// header and cell side by side.
					if (fillup_with_null && entries.length < headers.length) {
						String[] tmp = entries;
						entries = new String[headers.length];
						for (int i = 0; i < tmp.length; i++) {
							entries[i] = tmp[i];
						}
					}
					if (entries.length != headers.length) {
						BufferPrintWriter errBuf = new BufferPrintWriter();
						for (int h = 0; h < Math.max(entries.length, headers.length); h++) {
							String hs = headers.length > h ? headers[h] : null;
							String es = entries.length > h ? entries[h] : null;
							errBuf.printf("\t[%d] header: %s data: %s\n", h, hs, es);
						}
						throw new RuntimeException("invalid line : " + data_line + " field num (" + entries.length + ") does not match to header num (" + headers.length + "):\n" + line + "\n" + errBuf.getBuffer());
					}
					// rows.get(i) collects every value of column i in line order.
					for (int i = 0; i < headers.length; i++) {
						rows.get(i).add(entries[i]);
					}
					ln_counter++;
					// peaksize counts data lines only, not header or comment lines.
					if(peaksize > 0 && ln_counter >= peaksize){
						break;
					}
					if (ln_counter % 10000 == 0) {
						log.info("read %d entries from %s", ln_counter, file.getName());
					}
				} else {
					if (!csvR.readRecord()) {
						break;
					}
					ln_counter++;
					for (int i = 0; i < headers.length; i++) {
						rows.get(i).add(csvR.get(i));
					}
					if(peaksize > 0 && ln_counter >= peaksize){
						break;
					}
				}
			}
			// One empty record is created per data line first, then each column's converted values
			// are appended in column order, so record i holds line i's values in header order.
			ObjectGetter.ObjectGetterHeader<A> o_headers = new ObjectGetter.ObjectGetterHeader<A>();
			o_headers.headers = this.headers;
			for (int i = 0; i < ln_counter; i++) {
				o_headers.addData();
			}
			header2type.clear();
			for (int j = 0; j < headers.length; j++) {
				o_headers.addField(headers[j], j);
				Pair<TYPES, Vector> result = TYPES.autodetect(headers[j], rows.get(j), nullstr);
				// Reached only when a numeric column fits neither int nor long.
				if(result==null){
					throw new RuntimeException("could not detect type for "+headers[j]+" in file "+file.getAbsolutePath());
				}
				header2type.put(headers[j], result.getFirst());
				Vector dataVector = result.getSecond();
				for (int i = 0; i < dataVector.size(); i++) {
					o_headers.getData(i).add(dataVector.get(i));
				}
			}
			if (csvR == null) {
				reader.close();
			} else {
				csvR.close();
			}
			return o_headers.getAllData();
		} catch (IOException e) {
			throw new RuntimeException("error: " + e.getMessage()+" by parsing "+file);
		}
	}

	/**
	 * Reads the -i file with the given separator (default tab), the header and csv switches, an
	 * optional line cap and ';'-separated comment signs. It then prints the detected type of each
	 * column in HashMap order.
	 */
	public static void main(String[] args) {
		SimpleOptionParser sop = new SimpleOptionParser("i", "noheader","sep","nocsv", "maxdatalines2read","commentsigns");
		sop.setFile("i");
		sop.setDefault("sep", "tab");
		sop.setSwitches("nocsv","noheader");
		sop.setInt("maxdatalines2read");
		sop.setDefault("maxdatalines2read", "-1");
		sop.setDefault("commentsigns", "");
		if(!OptionParser.parseParams(args, true, false, true, true,sop)) return;
		String sep = sop.getValue("sep");
		if(sep.equals("tab")){
			sep = "\t";
		}
		DataFile<ObjectGetter> df = new DataFile<ObjectGetter>();
		df.setContainsHeader(!sop.isSet("noheader"));
		df.setCSV(!sop.isSet("nocsv"));
		
		df.setSeparator(sep);
		df.setPeakSize( sop.getInt("maxdatalines2read"));
		String[] comsig_arr = sop.getValue("commentsigns").split(";");
		for(String csi : comsig_arr){
			if(csi.length() != 0)
				df.addCommentSigns(csi);
		}
		df.read(sop.getFile("i"));
		for (Iterator iterator = df.header2type.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String,TYPES> typei = (Map.Entry<String, TYPES>) iterator.next();
			System.out.printf("header: %s type: %s\n",  typei.getKey(),typei.getValue().toString());
		}
	}
}
