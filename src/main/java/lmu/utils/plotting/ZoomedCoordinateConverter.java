package lmu.utils.plotting;

import java.util.TreeMap;

import lmu.utils.Region1D;

/**
 * Maps the positions [start,end) onto the pixels [0,zoomedLength). By default every position gets
 * the same width; zoom gives a range a factor, so it gets factor times the width of an unzoomed
 * position (e.g. 0.1 for introns).
 */
public class ZoomedCoordinateConverter {
	int start, end, zoomedLength;
	/**
	 * the factor from each position on, up to the next key
	 */
	TreeMap<Integer, Double> factors = new TreeMap<Integer, Double>();

	public ZoomedCoordinateConverter(int start, int end, int zoomedLength) {
		this.start = start;
		this.end = end;
		this.zoomedLength = zoomedLength;
		factors.put(start, 1.0);
		factors.put(end, 1.0);
	}

	public void zoom(int x1, int x2, double factor) {
		x1 = Math.max(x1, start);
		x2 = Math.min(x2, end);
		if (x1 >= x2)
			return;
		double after = factors.floorEntry(x2).getValue();
		factors.subMap(x1, true, x2, false).clear();
		factors.put(x1, factor);
		factors.putIfAbsent(x2, after);
	}

	public int getZoomedLength() {
		return zoomedLength;
	}

	public void setZoomedLength(int zoomedLength) {
		this.zoomedLength = zoomedLength;
	}

	/**
	 * the weighted length of the positions start..x-1
	 */
	double weight(int x) {
		double w = 0;
		Integer k = start;
		while (k < end && k < x) {
			int next = factors.higherKey(k);
			w += (Math.min(next, x) - k) * factors.get(k);
			k = next;
		}
		return w;
	}

	public int convert(int x) {
		double total = weight(end);
		return (int) Math.round(total == 0 ? 0 : weight(Math.max(start, Math.min(end, x))) * zoomedLength / total);
	}

	/**
	 * the position shown at pixel px
	 */
	public int invert(int px) {
		int lo = start, hi = end;
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (convert(mid) <= px)
				lo = mid;
			else
				hi = mid - 1;
		}
		return lo;
	}

	/**
	 * the region in pixels, at least one pixel wide, with the object of r
	 */
	public Region1D getConvertedRegion(Region1D r) {
		int x1 = convert(r.getX1());
		return new Region1D(x1, Math.max(x1 + 1, convert(r.getX2())), r.getObject());
	}
}
