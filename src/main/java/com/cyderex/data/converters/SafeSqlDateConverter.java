/*
 * Converts a value to java.sql.Date by trying three parsers in turn: the BeanUtils
 * SqlDateConverter, then a Timestamp conversion of the value's string form through ConvertUtils,
 * then the Date.toString() pattern. Null and "" give null, and if every attempt fails the first
 * ConversionException is rethrown.
 */
package com.cyderex.data.converters;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlDateConverter;

/**
 * Obtains a {@link java.sql.Date} from supported values. NULL and empty values are considered null.
 */
public class SafeSqlDateConverter implements Converter {

    /**
     * Safe instance.
     */
    public static final SafeSqlDateConverter INSTANCE = new SafeSqlDateConverter();
    
    private Converter converter = new SqlDateConverter();

    /**
     * {@inheritDoc}
     */
    public Object convert(Class type, Object value) {
        if (value == null || value.equals("")) {
            return null;
        }
        try {
            return converter.convert(type, value);
        } catch (ConversionException e) {
            try {
            	// Uses whatever Timestamp converter ConvertUtils holds, so strings with a time
            	// part that the date converter rejects can still be read.
            	Timestamp d = (Timestamp) ConvertUtils.convert(ValueConverter.asString(value), Timestamp.class);
                return new java.sql.Date(d.getTime());
            } catch (ConversionException e2) {
                try {
                	// last resort: the format produced by Date.toString()
                	SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                    return new java.sql.Date(df.parse(ValueConverter.asString(value)).getTime());
                } catch (Exception e3) {
                    // Rethrows e from the primary converter, not the fallback errors.
                    throw e;
                }
            }
        }
    }
}
