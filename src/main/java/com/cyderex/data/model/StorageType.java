/*
 * Maps storage-type attribute strings to constants through a table filled once from values() at
 * class load. get treats a blank value as REPOSITORY and throws for any string that is not exactly
 * a constant's value.
 */
package com.cyderex.data.model;

import com.cyderex.commons.base.Strings2;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of the <code>storage-type</code> attribute.
 */
public enum StorageType {
  /**
   * Entities are saved on a database.
   */
  DATA_SOURCE("database"),
  /**
   * Entities are saved on a repository.
   */
  REPOSITORY("file");
  
  private static final Map<String, StorageType> STORAGE_TYPES = new HashMap<String, StorageType>();

  static {
    for (final StorageType el : values()) {
      STORAGE_TYPES.put(el.value, el);
    }
  }
  
  public final String value;

  private StorageType(String value) {
    this.value = value;
  }  
  
  public static StorageType get(String value) {
    if (Strings2.isBlank(value)) {
      return REPOSITORY;
    }
    
    // The lookup is case-sensitive, so "Database" is rejected while "database" matches.
    final StorageType result = STORAGE_TYPES.get(value);
    if (result == null) {
      throw new IllegalArgumentException("Unrecognized storage-type '" + value + "'");
    }
    
    return result;
  }
}
