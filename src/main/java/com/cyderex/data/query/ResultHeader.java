package com.cyderex.data.query;

import com.cyderex.data.model.Type;

/**
 * ResultHeader
 * <p>
 * Immutable qualifier of {@link ResultList} elements
 * <p>
 */
public interface ResultHeader {

    
    /**
     * It returns the id of the current property.
     */
    String getId();

    /**
     * It returns descriptive name of the result header
     */
    String getName();

    /**
     * It returns the type of the current property.
     */
    Type getType();

}
