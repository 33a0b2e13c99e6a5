package lmu.utils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * Packs regions into as few rows as possible: by increasing x1, each region goes into the first row
 * whose last region ends at least minSpace before it.
 */
public class DenseRegionLayouter {
	public static Vector<Vector<Region1D>> getDenseLayout(int minSpace, Iterator<Region1D> it) {
		Vector<Region1D> sorted = new Vector<Region1D>();
		it.forEachRemaining(sorted::add);
		sorted.sort(Comparator.comparingInt(Region1D::getX1));
		Vector<Vector<Region1D>> rows = new Vector<Vector<Region1D>>();
		next: for (Region1D r : sorted) {
			for (Vector<Region1D> row : rows) {
				if (row.lastElement().getX2() + minSpace <= r.getX1()) {
					row.add(r);
					continue next;
				}
			}
			Vector<Region1D> row = new Vector<Region1D>();
			row.add(r);
			rows.add(row);
		}
		return rows;
	}
}
