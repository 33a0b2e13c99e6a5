package lmu.utils;

import java.util.Iterator;

/**
 * Iterator with one element of look-ahead: peak() returns the next element without consuming it.
 */
public class PeakableIterator<A> implements Iterator<A> {
	Iterator<A> it;
	A next;
	boolean has_next = false;

	public PeakableIterator(Iterator<A> it) {
		this.it = it;
	}
	public A peak() {
		if(!has_next) {
			next = it.next();
			has_next = true;
		}
		return next;
	}
	@Override
	public boolean hasNext() { return has_next || it.hasNext(); }
	@Override
	public A next() {
		A ret = peak();
		has_next = false;
		next = null;
		return ret;
	}
}
