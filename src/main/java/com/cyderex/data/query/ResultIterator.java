package com.cyderex.data.query;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over the rows of a query result, together with the headers of its columns.
 */
public class ResultIterator<T> implements Iterator<T> {

	private final List<ResultHeader> headers;
	private final Iterator<T> iterator;

	public ResultIterator(List<ResultHeader> headers, Iterator<T> iterator) {
		this.headers = headers;
		this.iterator = iterator;
	}

	public List<ResultHeader> getHeaders() {
		return headers;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public T next() {
		return iterator.next();
	}
}
