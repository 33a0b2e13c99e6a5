/*
 * Drives DataTableCmd.main with two tables. With -addfields and -idfield it joins columns by id;
 * without them it appends rows in the first table's column order. Tables whose column names differ
 * are refused. SimpleOptionParser is also checked for rejecting missing, nonexistent or
 * non-numeric option values.
 */
package lmu.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataTableCmdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes directly under the temporary root without creating folders, which is enough for the
	 * flat names used here.
	 */
	File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void addsFieldsById() throws Exception {
		File t1 = write("t1", "id\ta\ng1\t1\ng2\t2\n");
		File t2 = write("t2", "id\tb\tc\ng1\tx\t0.5\n");
		File f = write("f.txt", "c\nb\n");
		File out = new File(tmp.getRoot(), "out");
		// The -addfields file lists c before b, so those columns are appended in that order; g2
		// has no row in t2 and gets the text null in both.
		DataTableCmd.main(new String[] {"-t", t1.getPath(), "-t2", t2.getPath(), "-addfields", f.getPath(), "-idfield", "id", "-o", out.getPath()});
		assertEquals(Arrays.asList("id\ta\tc\tb", "g1\t1\t0.5\tx", "g2\t2\tnull\tnull"), Files.readAllLines(out.toPath()));
		// the written table reads back with its missing values
		DataTable<ObjectGetter> dt = DataTable.readFile(out);
		assertNull(dt.getDataAt(1).get("c"));
		assertEquals(0.5, dt.getDataAt(0).get("c"));
		// After removeHeader, the remaining names keep their order.
		dt.header.removeHeader("c");
		assertEquals(Arrays.asList("id", "a", "b"), new java.util.ArrayList<>(dt.header.getHeaderNames()));
	}

	@Test
	public void concatenatesTablesInTheFirstTablesColumnOrder() throws Exception {
		File t1 = write("t1", "id\ta\ng1\t1\n");
		File t2 = write("t2", "a\tid\n3\tg3\n");
		File out = new File(tmp.getRoot(), "out");
		// t2 lists its columns as a, id; its row is written in t1's order as g3 then 3.
		DataTableCmd.main(new String[] {"-t", t1.getPath(), "-t2", t2.getPath(), "-o", out.getPath()});
		assertEquals(Arrays.asList("id\ta", "g1\t1", "g3\t3"), Files.readAllLines(out.toPath()));
		File t3 = write("t3", "id\tb\ng3\t3\n");
		try {
			DataTableCmd.main(new String[] {"-t", t1.getPath(), "-t2", t3.getPath(), "-o", out.getPath()});
			fail();
		} catch(FRuntimeException e) {
			// Column sets differ, so an FRuntimeException names the columns unique to each table,
			// labelled by file name.
			assertTrue(e.getMessage(), e.getMessage().contains("only in t1: [a] only in t3: [b]"));
		}
	}

	@Test
	public void refusesMissingOptions() throws Exception {
		File t1 = write("t1", "id\ta\ng1\t1\n");
		File out = new File(tmp.getRoot(), "out");
		// -addfields without -idfield writes nothing
		DataTableCmd.main(new String[] {"-t", t1.getPath(), "-t2", t1.getPath(), "-addfields", t1.getPath(), "-o", out.getPath()});
		assertFalse(out.exists());
		SimpleOptionParser sop = new SimpleOptionParser("t", "o", "n", "s");
		sop.setFile("t");
		sop.setSwitches("s");
		sop.setDefault("n", "-1");
		sop.setInt("n");
		// -o is required and not given, so parsing fails; n has a default and s is a switch, so
		// neither is missing.
		assertFalse(OptionParser.parseParams(new String[] {"-t", t1.getPath()}, true, false, true, true, sop));
		sop = new SimpleOptionParser("t", "o");
		sop.setFile("t");
		// A file option whose path does not exist makes parsing fail.
		assertFalse(OptionParser.parseParams(new String[] {"-t", "nofile", "-o", "x"}, true, false, true, true, sop));
		sop = new SimpleOptionParser("o", "n", "s");
		sop.setSwitches("s");
		sop.setInt("n");
		// "a" is not an integer for -n.
		assertFalse(OptionParser.parseParams(new String[] {"-o", "x", "-n", "a"}, true, false, true, true, sop));
		// -3 is taken as the value of -n, not as an option, and the switch -s takes no value.
		assertTrue(OptionParser.parseParams(new String[] {"-o", "x", "-s", "-n", "-3"}, true, false, true, true, sop));
		assertTrue(sop.isSet("s"));
		assertEquals(-3, sop.getInt("n"));
	}
}
