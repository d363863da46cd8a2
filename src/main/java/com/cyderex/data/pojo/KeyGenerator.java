/*
 * Assigns a primary key to a bean before ClassTable.save stores it. It reads the bean's current
 * key through ClassKey and keeps it when it is valid and not yet in the table. It rejects some
 * missing or duplicated keys with DataException. Otherwise it fills each key attribute with random
 * values until the key matches no row, then writes that key into the bean.
 */
package com.cyderex.data.pojo;

import com.cyderex.data.DataException;
import com.cyderex.data.model.AttributeModel;
import com.cyderex.data.model.ClassModel;
import com.cyderex.data.model.PojoDataSourceModel;
import com.cyderex.data.query.ClassKey;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Random;

/**
 * Create a dumb random key. 
 * 
 */
class KeyGenerator {

    /**
     * Shared by all calls; java.util.Random is thread-safe, and save calls generateKey while
     * holding the table lock.
     */
    private static final Random random = new Random();

    /**
     * ClassTable.save holds this table's lock, so no other save on the same table runs between the
     * lookups and the write. A valid, unused key is kept. A valid, used key throws when there is
     * more than one key attribute, or when there is one attribute under the "onDuplicateError"
     * policy. Under any other policy, a used single-attribute key is replaced by a random one, and
     * so is an invalid key with at most one attribute.
     */
    protected static void generateKey(Object bean, ClassTable table) throws DataException {
        ClassModel classModel = table.getClassModel();
        ClassKey key = ClassKey.of(classModel).setFrom(bean);
        if (ClassKey.isValid(key)) {
            if (table.findByKey(key) == null) {
                // If the primary key was given and it is new then no key needs to be generated. 
                return;
            } else if (classModel.getKeyAttributes().size() > 1) {
                throw new DataException("Duplicated key '" + key + "'");
            } else if (classModel.getKeyAttributes().size() == 1 && "onDuplicateError".equals(((PojoDataSourceModel) classModel.getDataSourceModel()).getVolatileKeyPolicy())) {
                throw new DataException("Duplicated key '" + key + "'");
            } 
        } else if (classModel.getKeyAttributes().size() > 1) {
            // Composite keys are never generated, so an invalid one is rejected here.
            throw new DataException("Primary key not provided (" + key + ")");
        }
        // One slot per key attribute, in the order of getKeyAttributes.
        Object[] array = new Object[classModel.getKeyAttributes().size()];
        // Draws again while the random key hits an existing row, so the key written is unused when
        // it is checked.
        do {
            for (int i = 0; i < array.length; i++) {
                array[i] = getRandomValue(classModel.getKeyAttributes().get(i).getJavaType());
            }
            key.set(array);
         // We do a loop here in order to ensure that the new value is not associated with an existing row
        } while (table.findByKey(key) != null);
        // Copies the chosen values into the bean's key attributes, which content.add then reads
        // back.
        key.writeToBean(bean);
    }

    /**
     * Builds a random value from the absolute value of a random number for each listed type, e.g.
     * a BigDecimal in [0, 1) or a java.sql date at a random millisecond offset. Any other type
     * yields null.
     */
    private static Object getRandomValue(Class<?> javaType) {
        if (javaType == BigDecimal.class) {
            return new BigDecimal(Math.abs(random.nextDouble()));
        } else if (javaType == Boolean.class) {
            return random.nextBoolean() ? Boolean.TRUE : Boolean.FALSE;
        } else if (javaType == Date.class) {
            return new Date(Math.abs(random.nextLong()));
        } else if (javaType == Double.class) {
            return new Double(Math.abs(random.nextDouble()));
        } else if (javaType == Integer.class) {
            return new Integer(Math.abs(random.nextInt()));
        } else if (javaType == String.class) {
            return "A" + Math.abs(random.nextInt());
        } else if (javaType == Time.class) {
            return new Time(Math.abs(random.nextLong()));
        } else if (javaType == Timestamp.class) {
            return new Timestamp(Math.abs(random.nextLong()));
        } 
        return null;
    }

}
