/*
 * Maps a Jackson JSON tree onto one column for Hibernate, as CLOB text, BLOB bytes or a plain
 * string, chosen by a single SQL type code that defaults to CLOB. nullSafeGet and nullSafeSet each
 * branch on that code, and both use one shared ObjectMapper. Copies for caching and merging are
 * made by writing the value to JSON and parsing it back.
 */
package com.cyderex.data.hibernate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.io.Closer;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

public class JsonNodeType implements UserType, ParameterizedType, Serializable {

  private static final long serialVersionUID = 1L;

  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * One-element array, so sqlTypes can hand it out directly; setParameterValues overwrites its
   * only slot, and that code drives both reading and writing.
   */
  private int[] sqlType = { Types.CLOB };

  public JsonNodeType() {
  }

  public void setParameterValues(Properties parameters) {
    if (parameters != null) {
      String sqlTypeName = parameters.getProperty("sqlType");
      if (sqlTypeName != null) {
        // Integer.decode accepts decimal, hex or octal text, e.g. "2005" selects Types.CLOB;
        // non-numeric text throws NumberFormatException.
        sqlType[0] = Integer.decode(sqlTypeName);
      }
    }
  }

  public Object assemble(Serializable cached, Object owner) throws HibernateException {
    return deepCopy(cached);
  }

  public Object deepCopy(Object value) throws HibernateException {
    Object copy = null;
    if (value != null) {
      try {
        // The input may be any value Jackson can serialise; the result is always a newly parsed
        // JsonNode that shares no nodes with it.
        copy = MAPPER.readTree(MAPPER.writeValueAsString(value));
      } catch (IOException e) {
        throw new HibernateException("Unable to deep copy object", e);
      }
    }
    return copy;
  }

  public Serializable disassemble(Object value) throws HibernateException {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      throw new HibernateException("Unable to disassemble object", e);
    }
  }

  public boolean equals(Object x, Object y) throws HibernateException {
    return Objects.equal(x, y);
  }

  public int hashCode(Object x) throws HibernateException {
    return Objects.hashCode(x);
  }

  public boolean isMutable() {
    // With a mutable type Hibernate keeps a deepCopy snapshot to detect in-place edits of the
    // tree.
    return true;
  }

  public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws HibernateException, SQLException {

    // Any other code, e.g. VARCHAR, is read as a string.
    if (sqlType[0] == Types.CLOB) {
      return readFromCharacterStream(rs, names[0]);
    } else if (sqlType[0] == Types.BLOB) {
      return readFromBytes(rs, names[0]);
    } else {
      return readFromString(rs, names[0]);
    }
  }

  private JsonNode readFromString(final ResultSet rs, final String columnLabel) {
    try {
      final String json = rs.getString(columnLabel);
      // SQL NULL and an empty string both give a null tree instead of a parse error.
      if (json == null || "".equals(json)) {
        return null;
      }
      return MAPPER.readTree(json);
    } catch (Throwable t) {
      throw new HibernateException("Unable to read JSON object from result-set string", t);
    }
  }

  private JsonNode readFromCharacterStream(final ResultSet rs, final String columnLabel) throws HibernateException {
    try {
      Closer closer = Closer.create();
      try {
        final Clob clob = rs.getClob(columnLabel);
        // A CLOB shorter than two characters is returned as null without being parsed.
        if (clob == null || clob.length() < 2) {
          return null;
        }
        // Registering the reader lets the finally block close it on every path out of this block.
        final Reader reader = closer.register(clob.getCharacterStream());
        if (reader == null) {
          return null;
        }
        return MAPPER.readTree(reader);
      } catch (Throwable t) {
        throw closer.rethrow(t);
      } finally {
        closer.close();
      }
    } catch (Throwable t) {
      // Any failure falls back to reading the column as bytes, which in turn falls back to a
      // string; only when every stage fails is the CLOB-stage error reported.
      try {
        return readFromBytes(rs, columnLabel);
      } catch (Throwable e) {
        throw new HibernateException("Unable to read JSON object from result-set character-stream", t);
      }
    }
  }

  private JsonNode readFromBytes(final ResultSet rs, final String columnLabel) {
    try {
      final byte[] bytes = rs.getBytes(columnLabel);
      // As with the CLOB reader, fewer than two bytes gives null.
      if (bytes == null || bytes.length < 2) {
        return null;
      }
      return MAPPER.readTree(bytes);
    } catch (Throwable t) {
      try {
        return readFromString(rs, columnLabel);
      } catch (Throwable e) {
        throw new HibernateException("Unable to read JSON object from result-set bytes", t);
      }
    }
  }

  public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws HibernateException, SQLException {
    if (value == null) {
      st.setNull(index, sqlType[0]);
    } else {
      try {
        if (sqlType[0] == Types.CLOB) {
          // A project Clob is streamed through Hibernate's LOB creator with its known length; any
          // other value is serialised and bound as a string even for a CLOB column.
          if (value instanceof com.cyderex.data.clob.Clob) {
            com.cyderex.data.clob.Clob clob = (com.cyderex.data.clob.Clob) value;
            Clob clobToSet = Hibernate.getLobCreator(session).createClob(clob.createReader(), clob.getLength());
            st.setClob(index, clobToSet);
          } else {
            st.setString(index, MAPPER.writeValueAsString(value));
          }
        } else if (sqlType[0] == Types.BLOB) {
          // writeValueAsBytes encodes the JSON text as UTF-8.
          st.setBytes(index, MAPPER.writeValueAsBytes(value));
        } else {
          st.setString(index, MAPPER.writeValueAsString(value));
        }
      } catch (Throwable t) {
        throw new HibernateException("Unable to set JSON object to statement", t);
      }
    }
  }

  public Object replace(Object original, Object target, Object owner) throws HibernateException {
    return deepCopy(original);
  }

  public Class<?> returnedClass() {
    return ObjectNode.class;
  }

  public int[] sqlTypes() {
    return sqlType;
  }

}
