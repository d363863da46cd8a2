/*
 * Hibernate long type whose bind step calls setLong on the statement directly.
 */
package com.cyderex.data.hibernate;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.type.LongType;

public class NumberLongType extends LongType {
  
  private static final long serialVersionUID = 1L;

  @Override
  public void set(PreparedStatement st, Long value, int index, SessionImplementor session) throws HibernateException, 
      SQLException {
    // The Long is unboxed here, so it must not be null when this method is reached.
    st.setLong(index, value);
  }
  
}
