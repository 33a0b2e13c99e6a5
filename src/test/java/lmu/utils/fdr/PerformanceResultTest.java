/*
 * Builds a PerformanceResult from four scored items and checks its ranking measures. It also
 * checks the line main prints, a write-and-read round trip of the table, and the R plot scripts
 * that the ROC and precision-recall drawings produce.
 */
package lmu.utils.fdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lmu.utils.FileUtils;
import lmu.utils.UPair;
import lmu.utils.plotting.PlotCreator;

public class PerformanceResultTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** (score, 1 = true); higher is better, predicted above 0.5 */
	static PerformanceResult rank(String title, boolean predictAny) {
		Vector<double[]> items = new Vector<double[]>(Arrays.asList(new double[] { 0.9, 1 }, new double[] { 0.8, 0 }, new double[] { 0.7, 1 },
				new double[] { 0.1, 0 }));
		// With predictAny false nothing is predicted, which is why F1 is 0 for "none".
		return new PerformanceResult(title, items, x -> x[0], x -> x[1] == 1, true, x -> predictAny && x[0] > 0.5, null);
	}

	@Test
	public void mainPrintsParsedLine() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			// With no arguments, main prints a fixed line, checked by its start.
			PerformanceResult.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(b.toString(), b.toString().startsWith("msqRob 7272 pred trues: 719/766 (ntrues: 728) pred. E PREC: 93.864 RECALL: 98.764 F1: 96.252 AUROC: 99.781 AUPR: 99.203"));
	}

	@Test
	public void measuresOfRanking() {
		PerformanceResult r = rank("t", true);
		// Positives score 0.9 and 0.7, negatives 0.8 and 0.1; 3 of the 4 positive-negative pairs
		// are ordered correctly, so AUROC is 0.75.
		assertEquals(0.75, r.AUROC, 1e-9);
		// Above 0.5 are 0.9, 0.8 and 0.7, two of them true: PREC 2/3, RECALL 2/2, F1 2 × (2/3) /
		// (5/3) = 0.8.
		assertEquals(2. / 3, r.PREC, 1e-9);
		assertEquals(1, r.RECALL, 1e-9);
		assertEquals(0.8, r.F1score, 1e-9);
		assertEquals(0.66665, r.AUPRC, 1e-4);
		assertEquals(0.6666, r.PRECAT80RECALL, 1e-9);
		// At rank 1, recall 0.5 and precision 1; at rank 3, recall 1 and precision 0.6666, which
		// is expected exactly, not 2/3.
		assertEquals(Arrays.asList(UPair.createU(0.5, 1.0), UPair.createU(1.0, 0.6666)), r.rec2prec);
		assertEquals(UPair.createU(1.0, 1.0), r.roc.lastElement());
		assertEquals(0, rank("none", false).F1score, 0);
	}

	/** readTable finds the columns by name and reads back what writeRecord wrote */
	@Test
	public void tableRoundTrip() throws Exception {
		File f = tmp.newFile("perf.tsv");
		PrintWriter pw = FileUtils.getWriter(f);
		// The extra header column and its record value must not disturb readTable, which finds the
		// columns by name.
		PerformanceResult.writeHeader(pw, "\textra");
		rank("m1", true).writeRecord(pw, "\tx");
		pw.close();
		HashMap<String, PerformanceResult> t = PerformanceResult.readTable(f);
		assertEquals(0.8, t.get("m1").F1score, 1e-5);
		assertEquals(0.75, t.get("m1").AUROC, 1e-5);
		assertEquals(1, t.get("m1").RECALL, 1e-5);
	}

	@Test
	public void drawsCurves() throws Exception {
		PlotCreator pc = new PlotCreator();
		// The target file is set before drawing, and reset clears the creator before the second
		// plot; each plot's commands end up in a .script file.
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "roc"));
		PerformanceResult.drawAUROC(pc, rank("a", true), rank("b", true));
		pc.reset();
		pc.writeInMultipleFormats(new File(tmp.getRoot(), "pr"));
		PerformanceResult.drawAUPR(pc, rank("a", true));
		pc.destroy();
		String roc = FileUtils.getContentBuffer(new File(tmp.getRoot(), "roc.script")).toString();
		String pr = FileUtils.getContentBuffer(new File(tmp.getRoot(), "pr.script")).toString();
		// Each legend holds the title and the area in percent with three decimals: 0.75 becomes
		// 75.000.
		assertTrue(roc, roc.contains("xlab=\"FPR\", ylab=\"TPR\"") && roc.contains("lines(e1.x") && roc.contains("\"b AUROC: 75.000\""));
		assertTrue(pr, pr.contains("xlab=\"RECALL\", ylab=\"PREC\"") && pr.contains("\"a AUPRC: 66.665\""));
	}
}
