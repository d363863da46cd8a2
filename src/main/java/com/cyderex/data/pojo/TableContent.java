/*
 * Holds a table's rows twice: a list in insertion order for positional access, and a map from a
 * string form of each row's key for lookup. add, remove and clear update both, and ClassTable
 * calls them under its lock.
 */
package com.cyderex.data.pojo;

import com.google.common.base.Joiner;
import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Store the rows contained in a table. 
 * 
 */
class TableContent implements Serializable {

    private static final long serialVersionUID = -5602135409923691709L;

    private final transient ClassModel classModel;

    /**
     * Handed out directly by getList, so edits made through it do not reach the map.
     */
    private List<Object> list;

    /**
     * Keyed by getNormalizedKey. A second row with the same key replaces the first here, but both
     * stay in the list.
     */
    private Map<String, Object> map;

    TableContent(ClassModel classModel) {
        this.classModel = classModel;
        this.list = new ArrayList<Object>();
        this.map = new HashMap<String, Object>();
    }

    protected List<Object> getList() {
        return list;
    }

    protected Object get(ClassKey key) {
        return map.get(getNormalizedKey(key));
    }

    /**
     * Add a new row to the table.
     * 
     * @param row
     * @throws DataException 
     */
    protected void add(Object row) throws DataException {
        list.add(row);
        map.put(getNormalizedKey(ClassKey.of(classModel).setFrom(row)), row);
    }

    /**
     * Remove the given rows from the table.
     * 
     * @param collection
     * @return The number of removed rows
     * @throws DataException
     */
    protected int remove(Collection<Object> collection) throws DataException {
        // Walks the list rather than the collection, so rows match through collection.contains
        // (equals), and the map entry is dropped using each removed row's own key.
        int ret = 0;
        Iterator<Object> iterator = list.iterator();
        while (iterator.hasNext()) {
            Object row = iterator.next();
            if (collection.contains(row)) {
                map.remove(getNormalizedKey(ClassKey.of(classModel).setFrom(row)));
                iterator.remove();
                ret++;
            }
        }
        return ret;
    }

    protected void clear() {
        list.clear();
        map.clear();
    }

    /**
     * Composite keys join their values with '|', so values 7 and "x" give "7|x". A single key uses
     * toString, so 7 gives "7". A null value throws IllegalArgumentException.
     */
    private static String getNormalizedKey(ClassKey key) {
        Object object = key.get();
        if (object == null) {
            throw new IllegalArgumentException("Invalid empty key");
        }
        if (key.isComposite()) {
            return Joiner.on('|').join((Object[]) object);
        }
        return object.toString();
    }

}
