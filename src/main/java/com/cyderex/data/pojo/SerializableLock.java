/*
 * Gives ClassTable a monitor object that survives serialization with the table.
 */
package com.cyderex.data.pojo;

import java.io.Serializable;

/**
 * A {@link Serializable} lock.
 * 
 */
public class SerializableLock implements Serializable {

    private static final long serialVersionUID = -3998112690653477314L;

}
