package com.cyderex.data.converters;

import org.apache.commons.beanutils.Converter;

/**
 * Used to convert objects to itself.
 * Useful to avoid conversion by keeping object identity.
 */
public class IdentityConverter implements Converter {

    /**
     * get instance of the IdentityConverter
     */
    public static final IdentityConverter INSTANCE = new IdentityConverter();

    /**
     * Return the object x.
     * @param type ignored
     * @param x the object to convert
     * @return object x
     */
    public Object convert(Class type, Object x) {
        return x;
    }

}
