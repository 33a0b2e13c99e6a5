/*
 * Yields the given element exactly once, even when it is null; after that hasNext is false and
 * next throws NoSuchElementException.
 */
package lmu.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterates over one element
 */
public class SingleIterator<A> implements Iterator<A> {
	A elem;
	boolean done = false;

	public SingleIterator(A elem) {
		this.elem = elem;
	}

	public boolean hasNext() {
		return !done;
	}

	public A next() {
		if (done)
			throw new NoSuchElementException();
		done = true;
		return elem;
	}
}
