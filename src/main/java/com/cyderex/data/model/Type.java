package com.cyderex.data.model;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Values of the <code>type</code> attribute.
 */
public enum Type {
  /** BLOB */
  BLOB("blob", String.class),
  /** BOOLEAN */
  BOOLEAN("boolean", Boolean.class),
  /** DATE */
  DATE("date", Date.class),
  /** DECIMAL */
  DECIMAL("decimal", BigDecimal.class),
  /** FLOAT */
  FLOAT("float", Double.class),
  /** INTEGER */
  INTEGER("integer", Integer.class),
  /** LONG */
  LONG("long", Long.class),
  /** PASSWORD */
  PASSWORD("password", String.class),
  /** STRING */
  STRING("string", String.class),
  /** TEXT */
  TEXT("text", String.class),
  /** TIME */
  TIME("time", Time.class),
  /** TIMESTAMP */
  TIMESTAMP("timestamp", Timestamp.class),
  /** URL */
  URL("url", String.class),
  /** CLASS */
  CLASS("class", Object.class),
  /** ENUM */
  ENUM("enum", Enum.class);

  /** Name of the type. */
  public final String typeName;
  /** Java type associated to the name. */
  public final Class<?> javaType;

  /**
   * Several types share a Java type: BLOB, PASSWORD, STRING, TEXT and URL all map to String.
   */
  private Type(String typeName, Class<?> javaType) {
    this.typeName = typeName;
    this.javaType = javaType;
  }

  /**
   * Gets the {@link Type} corresponding to the given name
   * 
   * @param typeName
   *          the Type name
   * @return the Type associated to the given name
   */
  public static Type get(String typeName) {
    // Upper-cases the name to match a constant, so "timestamp" or "TimeStamp" both give TIMESTAMP.
    // A null name throws NullPointerException. An unknown name throws IllegalArgumentException.
    return Type.valueOf(typeName.toUpperCase());
  }
}
