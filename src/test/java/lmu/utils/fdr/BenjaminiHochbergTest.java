/*
 * Adjusts five p-values by Benjamini-Hochberg. Sorted, 0.03 would get 0.03 × 5/2 = 0.075, but the
 * step-up minimum lowers it to 0.04 × 5/3 = 1/15; 1.0 stays capped at 1.
 */
package lmu.utils.fdr;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class BenjaminiHochbergTest {
	@Test
	public void stepUpMonotoneAndCapped() {
		HashMap<Double, Double> adj = new HashMap<>();
		BenjaminiHochberg.adjust_pvalues(List.of(0.04, 0.01, 0.03, 0.5, 1.0), p -> p, p -> adj.put(p.getFirst(), p.getSecond()));
		assertEquals(0.05, adj.get(0.01), 1e-12);
		assertEquals(1 / 15., adj.get(0.03), 1e-12);
		assertEquals(1 / 15., adj.get(0.04), 1e-12);
		assertEquals(0.625, adj.get(0.5), 1e-12);
		assertEquals(1.0, adj.get(1.0), 0);
	}
}
