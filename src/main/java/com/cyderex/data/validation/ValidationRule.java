package com.cyderex.data.validation;

/**
 * This is the interface for validation rules.
 *
 */
public interface ValidationRule<T extends ValidatingElement> {

  /**
   * Checks one element; problems are reported by throwing ValidationException.
   */
  NextValidationPolicy validate(T elem) throws ValidationException;
}
