package lmu.utils;

import java.util.Collection;
import java.util.Vector;

/**
 * A set of positions given as ordered, disjoint regions [x1,x2) (e.g. the exons of a transcript).
 * Overlapping or touching regions are merged on adding, so two vectors covering the same positions
 * are equal. As a Region1D it spans from the first region's x1 to the last region's x2.
 * Local coordinates count the covered positions from 0; with reverse they count from the right end.
 */
public class RegionVector<A> extends Region1D<A> implements Comparable<RegionVector<?>> {
	Vector<Region1D> regions = new Vector<Region1D>();

	public RegionVector() {
		super(0, 0);
	}

	public void addRegion(Region1D r) {
		if (r.getLength() <= 0)
			return;
		int i = 0;
		while (i < regions.size() && regions.get(i).getX2() < r.getX1())
			i++;
		int j = i;
		while (j < regions.size() && regions.get(j).getX1() <= r.getX2())
			j++;
		if (j > i) {
			r = new Region1D(Math.min(r.getX1(), regions.get(i).getX1()), Math.max(r.getX2(), regions.get(j - 1).getX2()));
			regions.subList(i, j).clear();
		}
		regions.add(i, r);
		x1 = regions.firstElement().getX1();
		x2 = regions.lastElement().getX2();
	}

	public Region1D[] getRegions() {
		return regions.toArray(new Region1D[0]);
	}

	public Region1D getRegion(int i) {
		return regions.get(i);
	}

	public int getNumRegions() {
		return regions.size();
	}

	public Vector<Pair<Integer, Integer>> getRegionPairs() {
		Vector<Pair<Integer, Integer>> rv = new Vector<Pair<Integer, Integer>>();
		for (Region1D r : regions)
			rv.add(Pair.create(r.getX1(), r.getX2()));
		return rv;
	}

	public int getCoveredLength() {
		int l = 0;
		for (Region1D r : regions)
			l += r.getLength();
		return l;
	}

	/**
	 * the gaps between consecutive regions (the introns of a transcript)
	 */
	public RegionVector<A> getInverseRegionVector() {
		RegionVector<A> rv = new RegionVector<A>();
		for (int i = 1; i < regions.size(); i++)
			rv.addRegion(new Region1D(regions.get(i - 1).getX2(), regions.get(i).getX1()));
		return rv;
	}

	/**
	 * the union of the vectors
	 */
	public static <B> RegionVector<B> merge(Collection<? extends RegionVector> rvs) {
		RegionVector<B> rv = new RegionVector<B>();
		for (RegionVector<?> r : rvs)
			for (Region1D reg : r.regions)
				rv.addRegion(reg);
		return rv;
	}

	/**
	 * the regions covering the local positions [start,end) of this vector
	 */
	public RegionVector<A> cutLocal(int start, int end, boolean reverse) {
		if (reverse) {
			int l = getCoveredLength();
			int s = l - end;
			end = l - start;
			start = s;
		}
		RegionVector<A> rv = new RegionVector<A>();
		int off = 0;
		for (Region1D r : regions) {
			int s = Math.max(start, off), e = Math.min(end, off + r.getLength());
			if (s < e)
				rv.addRegion(new Region1D(r.getX1() + s - off, r.getX1() + e - off));
			off += r.getLength();
		}
		return rv;
	}

	/**
	 * Maps inner into the local coordinates of outer, or gives null if inner covers a position
	 * outer does not.
	 */
	public static <B> RegionVector<B> convertToInner(RegionVector<?> outer, boolean reverse, RegionVector<?> inner) {
		int l = outer.getCoveredLength();
		RegionVector<B> rv = new RegionVector<B>();
		for (Region1D r : inner.regions) {
			int off = 0;
			Region1D mapped = null;
			for (Region1D o : outer.regions) {
				if (o.getX1() <= r.getX1() && r.getX2() <= o.getX2()) {
					int s = off + r.getX1() - o.getX1(), e = s + r.getLength();
					mapped = reverse ? new Region1D(l - e, l - s) : new Region1D(s, e);
					break;
				}
				off += o.getLength();
			}
			if (mapped == null)
				return null;
			rv.addRegion(mapped);
		}
		return rv;
	}

	/**
	 * true if other is a piece of this: every position of other is covered by this, and with
	 * contiguous its positions also form one block of this vector's local coordinates.
	 */
	public boolean isSubVector(RegionVector<?> other, boolean contiguous) {
		RegionVector<?> local = convertToInner(this, false, other);
		return local != null && (!contiguous || local.getNumRegions() <= 1);
	}

	/**
	 * true if other is a contiguous piece of this (see isSubVector(other, contiguous))
	 */
	public boolean isSubVector(RegionVector<?> other) {
		return isSubVector(other, true);
	}

	@Override
	public int compareTo(RegionVector<?> o) {
		for (int i = 0; i < regions.size() && i < o.regions.size(); i++) {
			Region1D a = regions.get(i), b = o.regions.get(i);
			if (a.getX1() != b.getX1())
				return Integer.compare(a.getX1(), b.getX1());
			if (a.getX2() != b.getX2())
				return Integer.compare(a.getX2(), b.getX2());
		}
		return Integer.compare(regions.size(), o.regions.size());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RegionVector && compareTo((RegionVector<?>) o) == 0;
	}

	@Override
	public int hashCode() {
		return regions.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Region1D r : regions)
			sb.append(sb.length() == 0 ? "" : ",").append(r);
		return sb.toString();
	}
}
