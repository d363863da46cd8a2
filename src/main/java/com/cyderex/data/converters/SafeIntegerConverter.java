package com.cyderex.data.converters;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;

/**
 * Specializes Apache's {@link IntegerConverter}. If conversion from
 * the specified object to an integer fails then it first converts the object to
 * Double and then convert the Double to integer. If this process fails as well
 * null is returned.
 */
public class SafeIntegerConverter implements Converter {
    
    /**
     * Safe instance.
     */
    public static final SafeIntegerConverter INSTANCE = new SafeIntegerConverter();
    
    private Converter converter = new IntegerConverter(null);
    private Converter doubleConverter = new DoubleConverter(null);

    /**
     * {@inheritDoc}
     */
    public Object convert(Class type, Object value) {
        Object retVal = null;
        
        try {
            retVal = converter.convert(type, value);
        } catch (ConversionException  ignored) { }
        
        if (retVal == null && value != null) {
            Object doubleValue = doubleConverter.convert(Double.class, value);
            retVal = converter.convert(type, doubleValue);
        }
        
        return retVal;
    }

}
