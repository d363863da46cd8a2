package com.cyderex.data.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * ResultList
 * <p>
 * Immutable {@link List} of result rows described by {@link ResultHeader}s
 * <p>
 */
public final class ResultList<T> implements List<T>, Serializable {

    /**
     * Change this when the serialized fields change, or streams written earlier will not
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Metadata
     */
    private final List<ResultHeader> headers;
    
    /**
     * Data
     */
    private final List<T> list;
    
    /** Constructs a {@code ResultList} */
    public ResultList(List<ResultHeader> headers, List<T> list) {
        // These are read-only views, not copies: later changes the caller makes to the passed
        // lists show through here.
        this.headers = Collections.unmodifiableList(headers);
        this.list = Collections.unmodifiableList(list);
    }

    /** Constructs a {@code ResultList} by combining several {@code ResultList}s */
    public ResultList(ResultList<T> ... resultLists) {
        // With no lists, or a null array, both headers and rows are empty.
        if (resultLists == null || resultLists.length == 0) {
            this.headers = Collections.emptyList();
            this.list = Collections.emptyList();
        } else {
            // Headers come from the first list only; the others' headers are not compared. Rows
            // are concatenated in argument order.
            this.headers = resultLists[0].getHeaders();
            List<T> temp = new ArrayList<T>();
            for (ResultList<T> l : resultLists) {
                temp.addAll(l.list);
            }
            // The rows are copied here, so unlike the other constructor, later changes to the
            // source lists do not show through.
            this.list = Collections.unmodifiableList(temp);
        }
    }

    /**
     * Get the list of headers specifying the names of the fields
     * to be retrieved
     * @return the ordered list of field names
     */
    public List<ResultHeader> getHeaders() {
        return headers;
    }

    /**
     * Initialize an iterator over the rows of the result list
     * @return an already initialized iterator
     */
    public Iterator<T> iterator() {
        // Rows are handed out with their headers attached, so consumers can read getHeaders from
        // the iterator itself.
        return new ResultIterator<T>(headers, list.iterator());
    }

    /**
     * Gets an element on a given position
     * @param index the position
     * @return the element
     */
    public T get(int index) {
        return list.get(index);
    }

    /**
     * Gets a sublist
     * @param from starting position
     * @param to ending position
     * @throw {@link UnsupportedOperationException}
     */
    public List<T> subList(int from, int to) {
        // Rejected even though it would not modify; use get or iterator instead.
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Adds an element to the list
     * @param o the element to add
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean add(T o) {
        // Every mutator throws whatever the argument, even when the call would change nothing.
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Removes an element from the list
     * @param o the element to remove
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean remove(Object o) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Adds all the elements of the specified list to the current list
     * @param c the collection to add
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Adds all the elements of the specified list to the current list,
     * starting at the specified position
     * @param index the position
     * @param c the collection to add
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Removes all the elements of the specified list from the current list
     * @param c the collection with the elements to remove
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Removes all the elements of the current list except those of the
     * given collection
     * @param c the collection with the entries to retain
     * @return true if the list was modified
     * @throw {@link UnsupportedOperationException}
     */
    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Removes all the elements of the current list
     * @throw {@link UnsupportedOperationException}
     */
    public void clear() {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Replaces the element at the specified position in this list with
     * the specified element
     * @param index the position
     * @param element the element to add
     * @return the old element at the position
     * @throw {@link UnsupportedOperationException}
     */
    public T set(int index, T element) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Inserts the specified element at the specified position in this list
     * @param index the position
     * @param element the element to add
     * @throw {@link UnsupportedOperationException}
     */
    public void add(int index, T element) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    /**
     * Removes an element at a given position
     * @param index the position
     * @return the removed element
     * @throw {@link UnsupportedOperationException}
     */
    public T remove(int index) {
        throw new UnsupportedOperationException("Modify not supported");
    }

    //
    // List methods
    //
    /**
     * Gets the number of elements in the result list
     * @return the list size
     */
    public int size() {
        // Read operations delegate to the wrapped read-only list.
        return list.size();
    }

    /**
     * Tells whether the result list is empty or not
     * @return true if it is empty
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Tells whether the result list contains a given element or not
     * @param o the element to check
     * @return true if it is contained
     */
    public boolean contains(Object o) {
        return list.contains(o);
    }

    /**
     * Converts the result list to an untyped array of the same elements
     * @return the array of elements
     */
    public Object[] toArray() {
        return list.toArray();
    }

    /**
     * Converts the result list to an array of a passed type
     * @param <T> the type of the elements of the array
     * @param a the array to put elements into
     * @return the array of elements
     */
    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    /**
     * Searches for a set of elements in the list
     * @param c the collection with the elements to search
     * @return true if all the elements were found
     */
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    /**
     * Searches for an element in the list
     * @param o the element to search
     * @return the position in the list, or -1 if not found
     */
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    /**
     * Searches for an element in the list, starting from the last
     * @param o the element to search
     * @return the position in the list, or -1 if not found
     */
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    /**
     * Initializes a list iterator on the first element of the list
     * @return an already initialized iterator
     * @throws {@link UnsupportedOperationException}
     */
    public ListIterator<T> listIterator() {
        // Only iterator() is supported; code that walks a List through listIterator fails on this
        // class.
        throw new UnsupportedOperationException("Unsupported iteration type");
    }

    /**
     * Initializes a list iterator on the element at a given position of the list
     * @param index the position to start from
     * @return an already initialized iterator
     * @throws {@link UnsupportedOperationException}
     */
    public ListIterator<T> listIterator(int index) {
        throw new UnsupportedOperationException("Unsupported iteration type");
    }
}
