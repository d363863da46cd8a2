/*
 * Converts a value to java.sql.Timestamp from its string form. Strings containing 'T' are
 * rewritten and parsed as ISO 8601 with an offset, while other strings are padded with a midnight
 * time or zero milliseconds before going to the BeanUtils SqlTimestampConverter. Any
 * ConversionException falls back to the Date.toString() pattern.
 */
package com.cyderex.data.converters;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;

/**
 * Converter that try to handle ISO8601, and the Date.toString() date format
 */
public class SafeSqlTimestampConverter implements Converter {

    public static final SafeSqlTimestampConverter INSTANCE = new SafeSqlTimestampConverter();
    
    private Converter converter = new SqlTimestampConverter();

    public Object convert(Class type, Object value) {
        if (value == null || value.equals("")) {
            return null;
        }
        String valueStr = ValueConverter.asString(value);
        try {
            // Branches on shape: 'T' means ISO; no space means date only, so "2012-03-12" gets "
            // 00:00:00.000"; a space but no '.' means missing millis, so ".000" is appended.
            if (valueStr.indexOf('T') != -1) {
                // ISO8601, the simple-minded way ;)
            	if(valueStr.endsWith("Z")){
                    // a trailing Z stands for UTC, e.g.
                    // 2012-03-12T05:05:35.877Z
                    valueStr = valueStr.replaceAll("Z$", "+0000");
                }
                // 05:05:35+01:00 gives 05:05:35.000+0100
                valueStr = valueStr.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2").replaceAll("(T\\d\\d:\\d\\d:\\d\\d)([+-])", "$1.000$2");
                // The pattern needs millis and an offset like +0100, hence the rewrites above:
                // "2012-03-12T05:05:35Z" becomes "2012-03-12T05:05:35.000+0000". A value with no
                // offset fails here and goes to the fallback.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
                try {
                    return new java.sql.Timestamp(df.parse(valueStr).getTime());
                } catch (Exception e) {
                    throw new ConversionException("Unable to parse date-time using ISO format", e);
                }
            } else if (valueStr.indexOf(' ') == -1) {
                // Missing time
                return converter.convert(type, value.toString() + " 00:00:00.000");
            } else if (valueStr.indexOf('.') == -1) {
                // Missing milli
                return converter.convert(type, valueStr + ".000");
            } else {
                return converter.convert(type, value);
            }
        } catch (ConversionException lastEx) {
            try {
                // Date.toString() format
                SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
                return new java.sql.Timestamp(df.parse(valueStr).getTime());
            } catch (Exception e2) {
                // Rethrows the error from the main attempt, not the fallback's parse error.
                throw lastEx;
            }
        }
    }

}
