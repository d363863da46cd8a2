/*
 * Wraps a query and replaces its sort order with the attributes added through sortBy, kept in the
 * order they were added; every other Query accessor forwards to the wrapped query.
 */
package com.cyderex.data.query;

import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.model.query.SortAttribute;

import java.util.LinkedHashSet;
import java.util.Set;

public final class SortableQuery implements Query {

    protected final Query delegate;
    /**
     * LinkedHashSet keeps the order of sortBy calls and drops an attribute equal to one already
     * added.
     */
    private Set<SortAttribute> sortAttributes = new LinkedHashSet<SortAttribute>();

    public SortableQuery(Query delegate) {
        this.delegate = delegate;
    }

    /**
     * Null is ignored; the wrapped query's own sort attributes are never read.
     */
    public void sortBy(SortAttribute sortAttribute) {
        if(sortAttribute != null)
            sortAttributes.add(sortAttribute);
    }

    public String getDataBinding() {
        return delegate.getDataBinding();
    }

    public boolean isDistinct() {
        return delegate.isDistinct();
    }

    public boolean selectKey() {
        return delegate.selectKey();
    }

    public Set<String> getSelectedAttributes() {
        return delegate.getSelectedAttributes();
    }

    /**
     * Returns the live set, not a copy, so later sortBy calls show through it.
     */
    public Set<SortAttribute> getSortAttributes() {
        return sortAttributes;
    }

    public Selector getSelector() {
        return delegate.getSelector();
    }

    public int getMaxResults() {
        return delegate.getMaxResults();
    }
}
