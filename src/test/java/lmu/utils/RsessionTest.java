package lmu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RsessionTest {

	static Rsession s;

	@BeforeClass
	public static void start() {
		s = new Rsession();
	}

	@AfterClass
	public static void stop() {
		s.destroy();
	}

	/** the console (-i) runs each typed line in R; an R error ends it with the error text */
	@Test
	public void consoleReportsRError() throws Exception {
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("x<-1+1\nstop('from console')\n".getBytes()));
		try {
			Rsession.main(new String[] { "-i" });
			fail("R error not reported");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Error: from console"));
		} finally {
			System.setIn(in);
		}
	}

	@Test
	public void assignedValuesReadBack() {
		s.assignVector("b", Arrays.asList(1, 4));
		assertEquals(Arrays.asList(2.0, 8.0), s.getDoubleResult("b*2"));
		s.assign("a", "1*5");
		assertEquals(5.0, s.getSingleDoubleResult("a", 2000), 0);
		HashMap<String, Double> named = s.getNamedDoubleResult("c(a=1,b=2)", 2000);
		assertEquals(2, named.size());
		assertEquals(2.0, named.get("b"), 0);
		s.assignDataFrame("df", new Object[][] { { 1, 2 }, { 3.5, 4.5 } }, new String[] { "a", "b" }, new String[] { "r1", "r2" });
		DataTable<ObjectGetter> t = s.getTableResult("df");
		assertEquals(Arrays.asList("column", "a", "b"), new Vector<String>(t.header.getHeaderNames()));
		assertEquals(Arrays.asList("r2", 2.0, 4.5), Arrays.asList(t.getDataAt(1).get(0), t.getDataAt(1).get(1), t.getDataAt(1).get(2)));
		// from rows of column values
		HashMap<String, HashMap<String, Object>> rows = new HashMap<String, HashMap<String, Object>>();
		rows.put("r1", new HashMap<String, Object>(Map.of("a", 1)));
		rows.put("r2", new HashMap<String, Object>(Map.of("a", 2)));
		s.assignDataFrame("dm", rows);
		t = s.getTableResult("dm");
		assertEquals(Arrays.asList("column", "a"), new Vector<String>(t.header.getHeaderNames()));
		HashMap<Object, Object> read = new HashMap<Object, Object>();
		for(int i = 0; i < t.getSize(); i++) read.put(t.getDataAt(i).get(0), t.getDataAt(i).get(1));
		assertEquals(Map.of("r1", 1.0, "r2", 2.0), read);
	}

	/** R wraps long vectors over lines with [n] prefixes and wide tables into blocks */
	@Test
	public void parsesWrappedPrintouts() {
		Vector<Double> v = s.getDoubleResult("c(1:30, Inf, -Inf, NA)");
		assertEquals(33, v.size());
		assertEquals(30.0, v.get(29), 0);
		assertEquals(Double.NEGATIVE_INFINITY, v.get(31), 0);
		assertTrue(Double.isNaN(v.get(32)));
		s.invokeCommand("options(width=30)");
		DataTable<ObjectGetter> t = s.getTableResult("data.frame(alpha=1:3, beta=4:6, gamma=7:9, delta=-1:1, epsilon=0.5)");
		assertEquals(6, t.header.getHeaderNames().size());
		assertEquals(3, t.getSize());
		assertEquals(Arrays.asList(3.0, 3.0, 6.0, 9.0, 1.0, 0.5), t.getDataAt(2).data);
		s.invokeCommand("options(width=80)");
	}

	/** an error goes to the error handler (the default one throws, see above); a slow command times out */
	@Test
	public void errorsAndTimeouts() {
		Rsession e = new Rsession();
		Vector<String> errors = new Vector<String>();
		e.setErrorHandler(errors::add);
		e.invokeCommand("stop('boom')");
		assertTrue(errors.toString(), errors.get(0).contains("Error: boom"));
		e.destroy();
		Rsession t = new Rsession();
		try {
			t.invokeCommand("Sys.sleep(3)", 300);
			fail("no timeout");
		} catch (Rsession.TimeoutException ex) {
			assertEquals("timeout after 300 ms", ex.getMessage());
		}
		t.supressTimeout();
		assertNull(t.invokeCommand("Sys.sleep(3)", 300));
		t.destroy();
	}

	/** destroying all sessions reaches each of them; the shared one is then opened again */
	@Test
	public void destroysAllActiveSessions() {
		Rsession old = s, other = new Rsession();
		Rsession.destroyAllActiveSessions();
		s = new Rsession();
		assertTrue(old.destroyed && other.destroyed);
	}

	/** an R that cannot be launched fails the new session instead of leaving it waiting, and leaves no dead session behind */
	@Test(timeout = 10000)
	public void failsWhenRCannotBeLaunched() {
		File r = Rsession.RPath;
		Rsession.RPath = new File(r.getParentFile(), "no-such-R");
		try {
			new Rsession();
			fail("no error");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("R could not be started"));
			assertTrue(Rsession.activeSessions.stream().allMatch(x -> x.stdin != null));
		} finally {
			Rsession.RPath = r;
		}
	}
}
