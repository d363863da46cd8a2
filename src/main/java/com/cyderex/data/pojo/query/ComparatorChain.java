/*
 * Builds one ordering from several comparators: compare asks them in the order they were added and
 * returns the first nonzero result, so later comparators only break ties. With none added, every
 * pair compares equal.
 */
package com.cyderex.data.pojo.query;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class ComparatorChain implements Comparator<Object> {
	private List<Comparator<Object>> comparators = new ArrayList<Comparator<Object>>();

	public void addComparator(Comparator<Object> comparator) {
		comparators.add(comparator);
	}

	@Override
	public int compare(Object o1, Object o2) {
		for (Iterator<Comparator<Object>> iterator = comparators.iterator(); iterator
				.hasNext();) {
			Comparator<Object> comparator = iterator.next();
			int retval = comparator.compare(o1, o2);
			if (retval != 0) {
				return retval;
			}
		}
		return 0;
	}
}
