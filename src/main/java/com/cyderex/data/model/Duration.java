/*
 * Maps lower-camel descriptor text to a constant: "volatileSession" becomes VOLATILE_SESSION and
 * blank text gives PERSISTENT. Unmatched text makes valueOf throw IllegalArgumentException.
 */
package com.cyderex.data.model;

import com.google.common.base.CaseFormat;
import com.cyderex.commons.base.Strings2;

public enum Duration {
  PERSISTENT(false), VOLATILE_SESSION(true), VOLATILE_APPLICATION(true);
  private final boolean volatileDuration;

  private Duration(boolean volatileDuration) {
    this.volatileDuration = volatileDuration;
  }

  public static Duration get(String value) {
    if (Strings2.isBlank(value)) {
      return PERSISTENT;
    }
    return Duration.valueOf(CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value));
  }

  public boolean isVolatile() {
    return volatileDuration;
  }
}
