/*
 * Sort direction values. get accepts any text starting with A or D in either case, and defaults
 * blank input to ASC.
 */
package com.cyderex.data.model.query;

import com.cyderex.commons.base.Strings2;

import java.util.Locale;

/**
 * Values of the <code>order</code> attribute.
 */
public enum Order {
  /** ASC */
  ASC("asc"),
  /** DESC */
  DESC("desc");

  public final String value;
  public final String shortValue;

  private Order(String value) {
    // shortValue is the first letter uppercased: "A" for ASC and "D" for DESC.
    this.shortValue = Character.toString(value.charAt(0)).toUpperCase();
    this.value = value;
  }

  public static Order get(String value) {
    if (Strings2.isBlank(value)) {
      return ASC;
    }
    else if (value.toUpperCase(Locale.US).startsWith("A")) {
      return ASC;
    }
    else if (value.toUpperCase(Locale.US).startsWith("D")) {
      return DESC;
    }
    
    return valueOf(value.toUpperCase());    
  }
}
