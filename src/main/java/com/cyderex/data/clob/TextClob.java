/*
 * Wraps an in-memory String as a Clob. Each reader or stream is built fresh from the same final
 * text, so each call gives an independent view, and bytes use the default charset fixed at
 * construction.
 */
package com.cyderex.data.clob;

import com.cyderex.data.DataException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;

public class TextClob implements Clob{

    private final String text;

    private final Charset encoding;

    public TextClob(String text) {
        this.text = text;
        this.encoding = Charset.defaultCharset();
    }

    /**
     * {@inheritDoc}
     */
    public Reader createReader() {
        return new StringReader(text);
    }

    /**
     * {@inheritDoc}
     */
    public InputStream openInputStream() throws DataException {
        return new ByteArrayInputStream(text.getBytes(encoding));
    }

    /**
     * {@inheritDoc}
     */
    public long getLength() throws DataException {
        // Counts UTF-16 chars, not the bytes openInputStream yields: "é" has length 1 here but
        // becomes 2 bytes under UTF-8.
        return text != null ? text.length() : 0;
    }

}
