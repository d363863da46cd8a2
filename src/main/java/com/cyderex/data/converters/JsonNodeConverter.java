package com.cyderex.data.converters;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.beanutils.Converter;

/**
 * Used to convert objects to JsonNode.
 * Supports conversion of String, Java Object
 * and specialized JsonNode converters.
 */
public class JsonNodeConverter implements Converter {
    /**
     * get instance of the JsonNodeConverter
     */
    public static final JsonNodeConverter INSTANCE = new JsonNodeConverter();

    private final static ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Convert the given object in Json Node
     * @param type ignored
     * @param x object to be converted, could be a String, a Java Object or JsonNode
     * @return the corresponding JsonNode representation of parameter x
     */
    @Override
    public Object convert(Class type, Object x) {
        if(x == null || x.equals(""))
            return null;
        if(x instanceof JsonNode){
            return x;
        }
        try {
            return MAPPER.readTree(x.toString());
        } catch (Exception e) {
            return null;
        }
    }
}
