/*
 * Tests DataFile. main must print one detected type per column, with or without -nocsv;
 * TYPES.autodetect must choose a type from a column's strings and return the converted values;
 * read must skip comment lines, use a custom separator and accept short rows.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Replaces System.out with an autoflushing in-memory stream and restores it in finally, even
	 * if main throws, then returns what was printed.
	 */
	static String runMain(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true));
		try {
			DataFile.main(args);
		} finally {
			System.setOut(old);
		}
		return bo.toString();
	}

	@Test
	public void mainPrintsColumnTypes() throws Exception {
		File f = tmp.newFile("t.tsv");
		// 3000000000 is above Integer.MAX_VALUE (2147483647), so count must be LONG; in score, NA
		// next to 0.5 must not stop DOUBLE.
		Files.writeString(f.toPath(), "id\tcount\tscore\tflag\tname\n1\t10\t0.5\ttrue\ta\n2\t3000000000\tNA\tfalse\tb\n");
		// Each option set must report the same five types.
		for(String[] extra : new String[][] {{}, {"-nocsv"}}) {
			Vector<String> args = ObjectGetter.toVector("-i", f.getPath());
			args.addAll(Arrays.asList(extra));
			String out = runMain(args.toArray(new String[0]));
			for(String exp : new String[] {"id type: INT", "count type: LONG", "score type: DOUBLE", "flag type: BOOLEAN", "name type: STRING"}) {
				assertTrue(out, out.contains("header: " + exp + "\n"));
			}
		}
	}

	/**
	 * Keeps only the detected type from autodetect's pair; the second element holds the converted
	 * values.
	 */
	static DataFile.TYPES type(String... vals) {
		return DataFile.TYPES.autodetect("c", ObjectGetter.toVector(vals), null).getFirst();
	}

	@Test
	public void detectsTypesByTheirValues() {
		// Empty, NA, null and inf cells must not stop a column from being INT.
		assertEquals(DataFile.TYPES.INT, type("1", "", "NA", null, "inf"));
		assertEquals(DataFile.TYPES.DOUBLE, type("3,5", "1"));
		assertEquals(DataFile.TYPES.DOUBLE, type("1e+05", "2"));
		assertEquals(DataFile.TYPES.DOUBLE, type("NaN", "2"));
		// "1e+05" makes a DOUBLE column, but "1.5E10" next to "1" is expected to give STRING.
		assertEquals(DataFile.TYPES.STRING, type("1", "1.5E10"));
		assertEquals(DataFile.TYPES.BOOLEAN, type("TRUE", "false"));
		assertEquals(Arrays.asList(100000.0, 2.0), DataFile.TYPES.autodetect("c", ObjectGetter.toVector("1e+05", "2"), null).getSecond());
		// inf and -Inf become Integer.MAX_VALUE and Integer.MIN_VALUE, and NA becomes null.
		assertEquals(Arrays.asList(Integer.MAX_VALUE, Integer.MIN_VALUE, null), DataFile.TYPES.autodetect("c", ObjectGetter.toVector("inf", "-Inf", "NA"), null).getSecond());
		// missing values in a true/false column stay missing
		assertEquals(Arrays.asList(true, null, null), DataFile.TYPES.autodetect("c", ObjectGetter.toVector("true", "NA", null), null).getSecond());
	}

	@Test
	public void readsLinesWithCommentsAndPadding() throws Exception {
		File f = tmp.newFile("c.txt");
		// The header comes from the #Format line with the "(x)" suffix dropped, giving id and v.
		// The % line is skipped because of addCommentSigns, the empty line is skipped, and the
		// short row "2" has no v.
		Files.writeString(f.toPath(), "#Format: id;v(x)\n%skip\n1;2\n\n2\n");
		DataFile<Object> df = new DataFile<Object>();
		df.setSeparator(";");
		df.addCommentSigns("%");
		Vector<ObjectGetter<Object>> rows = df.read(f);
		assertArrayEquals(new String[] {"id", "v"}, df.getHeaders());
		assertEquals(2, rows.size());
		// 2 is compared as an Integer, so v was parsed as a whole number.
		assertEquals(2, rows.get(0).get("v"));
		assertNull(rows.get(1).get("v"));
		// a header line and no data
		Files.writeString(f.toPath(), "id;v\n");
		df = new DataFile<Object>();
		df.setSeparator(";");
		assertEquals(0, df.read(f).size());
		assertArrayEquals(new String[] {"id", "v"}, df.getHeaders());
	}
}
