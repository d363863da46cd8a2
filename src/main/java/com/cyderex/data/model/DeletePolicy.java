/*
 * Maps the descriptor's delete-policy text to a constant: blank text gives NO_ACTION, while
 * "delete" and "no action" match exactly and case-sensitively. Any other text throws
 * IllegalArgumentException.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;

import java.util.HashMap;
import java.util.Map;

public enum DeletePolicy {

  DELETE("delete"), NO_ACTION("no action");

  public final String value;
  /**
   * Filled once in the static block from values(), keyed by each constant's text.
   */
  private static final Map<String, DeletePolicy> DELETE_POLICIES = new HashMap<String, DeletePolicy>();

  static {
    for (DeletePolicy deletePolicy : values()) {
      DELETE_POLICIES.put(deletePolicy.value, deletePolicy);
    }
  }

  private DeletePolicy(String value) {
    this.value = value;
  }

  public static DeletePolicy get(String value) {
    if (Strings2.isBlank(value)) {
      return NO_ACTION;
    }
    DeletePolicy deletePolicy = DELETE_POLICIES.get(value);
    if (deletePolicy == null) {
      throw new IllegalArgumentException("Unrecognized delete-policy '" + value + "'");
    }
    return deletePolicy;
  }
}
