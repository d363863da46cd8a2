package com.cyderex.data.query;

import com.cyderex.data.DataException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * ResultAdapter
 * <p>
 * Utility class for translating {@link ResultList results}
 * <p> 
 */
public final class ResultAdapter {

    /**
     * Converts a list of {@link ResultHeader names} and a value list into
     * an equivalent {@code Map}
     * @param headers the names of the values
     * @param row the value list
     * @return a {@code Map}
     */
    public static Map<Object, Object> toMap(List<? extends ResultHeader> headers, Object row)
    throws DataException {
        // A null row gives a null map, not an empty one.
        if (row == null) {
            return null;
        }
        if (headers.isEmpty()) {
            try {
                // Without headers the row is read as a bean and its readable properties become the
                // entries; any failure, even an Error, becomes DataException without the cause.
                return PropertyUtils.describe(row);
            } catch (Throwable t) {
                throw new DataException("Object of type " + row.getClass() + " cannot be converted to map");
            }
        }
        
        Object[] rowValues = null;
        if (!row.getClass().isArray()) {
            if (!headers.isEmpty()) {
                // With headers, a non-array row is treated as a single-column row under the first
                // header; the other headers get null.
                rowValues = Arrays.copyOf(new Object[] {row}, headers.size());
            } else {
                throw new DataException("Object of type " + row.getClass() + " cannot be converted to map");
            }
        } else {
            // An array row must be an Object[], and it must hold at least one value per header;
            // extra values are ignored.
            rowValues = (Object[]) row;
        }
        Map<Object, Object> data = new HashMap<Object, Object>();
        int pos = 0;
        for(ResultHeader header : headers) {
            // add an entry by id and an entry by name
            data.put(header.getId(), rowValues[pos]);
            data.put(header.getName(), rowValues[pos++]); 
        }
        return data;
    }

    /**
     * Converts a {@link ResultIterator} into an equivalent {@code Map}
     * @param iterator the iterator over the values
     * @return a {@code Map}
     */
    public static Map<Object, Object> toMap(ResultIterator<Object> iterator) throws DataException {
        // A null or exhausted iterator gives null; only the first row is consumed.
        if ((iterator == null) || !iterator.hasNext()) {
            return null;
        }
        Object row = iterator.next();
        if (row == null) {
            return null;
        }
        return toMap(iterator.getHeaders(), row);
    }
    
    /**
     * Converts a {@link ResultIterator} into an equivalent {@code List} of {@code Map}s
     * @param iterator the iterator over the values
     * @return a {@code List} of {@code Map}s
     */
    public static List<Map<Object, Object>> toMapList(ResultIterator<Object> iterator) throws DataException {
        // Null rows are skipped, so the list can be shorter than the number of rows iterated; a
        // null iterator gives an empty list.
        List<Map<Object, Object>> data = new ArrayList<Map<Object, Object>>();
        
        if (iterator != null) {
            while(iterator.hasNext()) {
                Object row = iterator.next();
                if (row != null) {
                    data.add(toMap(iterator.getHeaders(), row));
                }
            }
        }
        return data;
    }

    /**
     * Transposes a list of headers and of result maps so that the elements
     * are accessible by column header
     * @param headers the column headers
     * @param rows the result rows
     * @return a map from each column header to the column values, indexed by row
     */
    public static Map<ResultHeader, Object[]> transpose(List<? extends ResultHeader> headers, List<Map<Object, Object>>rows) {
        // Rows are looked up by header id only, so they need id keys as toMap produces; a missing
        // id leaves a null cell.
        final int columnCount = headers.size();
        if (columnCount == 0) {
            return Collections.emptyMap();
        }
        final int rowCount = rows.size();
        
        Map<ResultHeader, Object[]> columns = new HashMap<ResultHeader, Object[]>();
        
        for(ResultHeader header : headers) {
            columns.put(header, new Object[rowCount]);
        }

        int rowIndex = 0;
        for(Map<Object, Object> row : rows) {
            for (int i=0; i<columnCount; i++) {
                ResultHeader header = headers.get(i);
                columns.get(header)[rowIndex] = row.get(header.getId());
            }
            rowIndex++;
        }
        return columns;
    }

    /** Transposes a {@link ResultList} into an equivalent {@code Map} where the keys are column headers */
    public static Map<ResultHeader, Object[]> transpose(ResultList<Object> resultList) {
        final int columnCount = resultList.getHeaders().size();
        if (columnCount == 0) {
            return Collections.emptyMap();
        }
        final int rowCount = resultList.size();
        
        Map<ResultHeader, Object[]> columns = new HashMap<ResultHeader, Object[]>();
        
        for(ResultHeader header : resultList.getHeaders()) {
            columns.put(header, new Object[rowCount]);
        }
        int row = 0;
        List<ResultHeader> headers = resultList.getHeaders();
        for (Object object : resultList) {
            // The i-th array element goes to the i-th header; a non-array or null row fills only
            // the first column, leaving the other columns null in that row.
            if (object != null && object.getClass().isArray()) {
                for (int i=0; i<columnCount; i++) {
                    columns.get(headers.get(i))[row] = ((Object[])object)[i];
                }
            } else {
                columns.get(headers.get(0))[row] = object;
            }
            row++;
        }
        return columns;
    }

    /** Transposes a {@link ResultIterator} into an equivalent {@code Map} where the keys are column headers */
    public static Map<ResultHeader, Object[]> transpose(ResultIterator<Object> resultIterator) {
        final int columnCount = resultIterator.getHeaders().size();
        // Columns grow as lists because the iterator's row count is unknown up front; the iterator
        // is fully consumed.
        Map<ResultHeader, List<Object>> columns = new HashMap<ResultHeader, List<Object>>();
        for(ResultHeader header : resultIterator.getHeaders()) {
            columns.put(header, new ArrayList<Object>());
        }
        List<ResultHeader> headers = resultIterator.getHeaders();
        while (resultIterator.hasNext()) {
            Object object = resultIterator.next();
            if (object != null && object.getClass().isArray()) {
                for (int i=0; i<columnCount; i++) {
                    columns.get(headers.get(i)).add(((Object[]) object)[i]);
                }
            } else {
                columns.get(headers.get(0)).add(object);
            }
        }
        Map<ResultHeader, Object[]> result = new HashMap<ResultHeader, Object[]>();
        for (ResultHeader header : resultIterator.getHeaders()) {
            result.put(header, columns.get(header).toArray());
        }
        return result;
    }

    /** 
     * Converts a {@code ResultList}'s first value to a long and,
     * if unable to do so, returns the specified {@code defaultValue}
     * @param list the {@code ResultList}
     * @param defaultValue the default value
     * @return a {@code long}
     */
    public static long toLong(ResultList<Object> list, long defaultValue) {
        // Only the first row is read, and an array row gives its first element; a null, non-Number
        // or missing value returns defaultValue. longValue truncates, so 2.9 gives 2.
        if (!list.isEmpty()) {
            Object value = list.get(0);
            if (value != null) {
                if (value.getClass().isArray()) {
                    Object[] values = ((Object[]) value);
                    value = values.length>0 ? values[0] : null;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
            }
        } 
        return defaultValue;
    }
}
