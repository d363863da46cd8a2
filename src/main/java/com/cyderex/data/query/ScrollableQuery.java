/*
 * Wraps a query so its results can be paged: position is a zero-based offset that next and
 * previous move by one page of maxResults. The page size starts from the wrapped query's value and
 * can be overridden here. Every other Query accessor forwards to the wrapped query unchanged.
 */
package com.cyderex.data.query;

import com.cyderex.data.model.query.Query;
import com.cyderex.data.model.query.Selector;
import com.cyderex.data.model.query.SortAttribute;

import java.util.Set;

public class ScrollableQuery implements Query {

    protected final Query delegate;

    private int position = 0;
    private int maxResults = -1;
    private int fetchSize = -1;

    public ScrollableQuery(Query delegate) {
        this.delegate = delegate;
        // Copies the wrapped query's page size once; setMaxResults later changes only this
        // wrapper's value.
        this.maxResults = delegate.getMaxResults();
    }

    public void setMaxResults(int value) {
        this.maxResults = value;
    }

    public void setPosition(int position) {
        this.position = Math.max(0, position);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Moves forward one page, e.g. position 20 with maxResults 10 gives 30; setPosition clamps a
     * negative sum to 0.
     */
    public int next() {
        int nextPosition = getPosition() + maxResults;
        setPosition(nextPosition);
        return nextPosition;
    }

    /**
     * Moves back one page, floored at 0, e.g. position 5 with maxResults 10 gives 0.
     */
    public int previous() {
        this.position = Math.max(0, getPosition() - maxResults);
        return this.position;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public Query getWrappedQuery() {
        return delegate;
    }

    public int getFetchSize() {
        return fetchSize;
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

    public Set<SortAttribute> getSortAttributes() {
        return delegate.getSortAttributes();
    }

    public Selector getSelector() {
        return delegate.getSelector();
    }

    public int getMaxResults() {
        return this.maxResults;
    }

}
