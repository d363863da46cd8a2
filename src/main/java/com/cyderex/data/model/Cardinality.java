/*
 * Maps the textual maximum cardinality of an association, "1" or "N", to its constant, accepting
 * "many" as an alias of MULTIPLE.
 */
package com.cyderex.data.model;

import java.util.HashMap;
import java.util.Map;

public enum Cardinality {
  SINGLE("1"), MULTIPLE("N");

  private static final Map<String, Cardinality> CARDINALITIES;
  static {
    CARDINALITIES = new HashMap<String, Cardinality>();
    for (Cardinality cardinality : values()) {
      CARDINALITIES.put(cardinality.value, cardinality);
    }
  }

  public final String value;

  private Cardinality(String value) {
    this.value = value;
  }

  /**
   * The "many" alias is checked only after the map lookup misses; null or any other unknown text
   * throws IllegalArgumentException.
   */
  public static Cardinality get(String value) {
    Cardinality cardinality = CARDINALITIES.get(value);
    if (cardinality == null) {
      if ("many".equals(value)) {
        return MULTIPLE;
      }
      throw new IllegalArgumentException(new StringBuilder()
          .append("Unrecognized cardinality '").append(value).append("'")
          .toString());
    }
    return cardinality;
  }
}
