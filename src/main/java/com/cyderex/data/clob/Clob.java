package com.cyderex.data.clob;

import com.cyderex.data.DataException;

import java.io.InputStream;
import java.io.Reader;

public interface Clob {

    /**
     * Get the clob as a reader.
     */
    public abstract Reader createReader();

    /**
     * Get the clob as an InputStream. If you want to open multiple streams invoke more than once this
     * method; each interpretation of the clob is independent from the others. close() the returned stream
     * as soon as you do not need it anymore.
     * @throws DataException
     */
    public abstract InputStream openInputStream() throws DataException;

    /**
     * Get the length of the clob
     * @throws DataException
     */
    public abstract long getLength() throws DataException;

}
