package com.cyderex.data.pojo;

import com.cyderex.data.DataException;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.query.ClassKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * A repository of objects of a given {@link ClassModel}.
 * 
 */
public class ClassTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not serialized, so a deserialized table has no class model.
     */
    private final transient ClassModel classModel;

    private ClassBeanRepository repository;

    /**
     * Kept Serializable so the table itself can still be serialized; it is used only as a monitor.
     */
    private final Object lock = new SerializableLock();

    private final TableContent content;

    protected ClassTable(ClassModel classModel, ClassBeanRepository repository) throws DataException {
        this.classModel = classModel;
        this.repository = repository;
        this.content = new TableContent(classModel);
    }

    public ClassModel getClassModel() {
        return classModel;
    }

    /**
     * Get the size of this table.
     * @return The size.
     */
    public final int size() {
        return content.getList().size();
    }

    /**
     * Get the row that sits at the given position.
     * @param index The position of the row to retrieve.
     * @return The row.
     */
    public final Object getRow(int index) {
        synchronized (getLock()) {
            return content.getList().get(index);
        }
    }

    /**
     * Find a row using the given key.
     * @param key The search key.
     * @return The row or {@code null} if no row is found.
     * @throws DataException
     */
    public Object findByKey(ClassKey key) throws DataException {
        synchronized (getLock()) {
            // The lookup uses the normalized key, so the key passed in must carry a value.
            return content.get(key);
        }
    }

    /**
     * Get the rows of this table
     * 
     * @return The{@link List} of rows. Any change to the list is reflected in this table.
     */
    public final List<Object> getRows() {
        return content.getList();
    }

    public final Object getLock() {
        return lock;
    }

    public boolean contains(Object object) throws DataException {
        synchronized (getLock()) {
            // The key is read from the object, so only its key attributes matter. findByKey takes
            // the same monitor again, which Java allows.
            return findByKey(ClassKey.of(classModel).setFrom(object)) != null;
        }
    }

    public int save(Object bean) throws DataException {
        if (bean == null) {
            // Trying to save a null bean
            return 0;
        }

        int ret = 0;

        synchronized (getLock()) {

            // Runs before add so the bean has a usable key before it is indexed; it may throw on a
            // duplicate or missing key.
            KeyGenerator.generateKey(bean, this);

            content.add(bean);
            ret++;

            // The bean is also stored in every superclass table. The count covers the whole chain:
            // a class with a parent and a grandparent returns 3.
            if (classModel.getSuperClassModel() != null) {
                // This table's lock is held while the superclass table's lock is taken, so locks
                // go from child to parent.
                ret += repository.getTable(classModel.getSuperClassModel()).save(bean);
            }
        }

        return ret;
    }

    public int delete(Collection<Object> beans) throws DataException {
        // Only the count from this table is returned. The other tables are cleaned so the beans
        // leave every table of the hierarchy. Each table is locked on its own, one at a time, so
        // a delete never holds a parent's lock while it waits for a child's, as save does the
        // other way round.
        int ret = internalRemove(beans);
        for (ClassModel m : classModel.getDescendantClasses()) {
            repository.getTable(m).internalRemove(beans);
        }
        // This list includes this class, so this table is visited again and finds nothing left
        // to remove.
        for (ClassModel m : classModel.getAncestorClassesAndSelf()) {
            repository.getTable(m).internalRemove(beans);
        }
        return ret;
    }

    private int internalRemove(Collection<Object> beans) throws DataException {
        synchronized (getLock()) {
            return content.remove(beans);
        }
    }

    public void clear() {
        synchronized (getLock()) {
            content.clear();
        }
    }

}
