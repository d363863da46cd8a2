/*
 * Converts a value to java.sql.Time by trying three parsers in turn: the BeanUtils
 * SqlTimeConverter, then a Timestamp conversion of the value's string form through ConvertUtils,
 * then the Date.toString() pattern. Null and "" give null, and if every attempt fails the first
 * ConversionException is rethrown.
 */
package com.cyderex.data.converters;

import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;

/**
 * Obtains a java.sql.Time from a Java Bean, Date, Number, or String value.
 */
public class SafeSqlTimeConverter implements Converter {
    
    /**
     * Safe instance.
     */
    public static final SafeSqlTimeConverter INSTANCE = new SafeSqlTimeConverter();
    
    private Converter converter = new SqlTimeConverter();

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
            	Timestamp d = (Timestamp) ConvertUtils.convert(ValueConverter.asString(value), Timestamp.class);
                // The Time is built from the whole millisecond value of the Timestamp, date part
                // included.
                return new Time(d.getTime());
            } catch (ConversionException e2) {
                try {
                	// last resort: the format produced by Date.toString()
                	SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                    return new Time(df.parse(ValueConverter.asString(value)).getTime());
                } catch (Exception e3) {
                    // Rethrows e from the primary converter, not the fallback errors.
                    throw e;
                }
            }
        }
    }
}
