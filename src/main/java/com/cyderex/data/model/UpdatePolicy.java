/*
 * Parses update-policy values: blank gives MANAGED, otherwise lowerCamel text such as
 * failOnOverwrite becomes FAIL_ON_OVERWRITE before valueOf.
 */
package com.cyderex.data.model;

import com.google.common.base.CaseFormat;
import com.cyderex.commons.base.Strings2;

/**
 * Values of the <code>update-policy</code> attribute.
 */
public enum UpdatePolicy {
  MANAGED,
  OVERWRITE, 
  FAIL_ON_OVERWRITE;

  public static UpdatePolicy get(String value) {
    if (Strings2.isBlank(value)) {
      return MANAGED;
    }
    return valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value));    
  }
}
