package com.cyderex.data.pojo;

import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A repository of {@link ClassTable}s.
 * 
 */
public final class ClassBeanRepository implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The internal map.
     */
    private Map<String, ClassTable> tables = new ConcurrentHashMap<String, ClassTable>();

    /**
     * Get the {@link ClassTable} having the given {@link ClassModel}.
     * 
     * @param classModel The class model.
     * @return The table
     * @throws DataException
     */
    public ClassTable getTable(ClassModel classModel) throws DataException {
        // Checked once without locking, then again under the model's monitor, so concurrent first
        // calls for one model create only one table and all get the same instance.
        ClassTable ret = tables.get(classModel.getId());
        if (ret == null) {
            synchronized (classModel) {
                ret = tables.get(classModel.getId());
                if (ret == null) {
                    // The table gets this repository so it can reach the tables of its
                    // superclasses and subclasses.
                    ret = new ClassTable(classModel, this);
                    tables.put(classModel.getId(), ret);
                }
            }
        }
        return ret;
    }

}
