package com.cyderex.data.validation;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Data Domain Model validation exception.
 * <p/>
 * This exceptions contains a list of {@link ValidationError}s.
 */
public class ValidationException extends Exception {

  private static final long serialVersionUID = 1L;
  private final List<ValidationError> errors;
  private final DomainModelValidator validator;

  public ValidationException(String message) {
    super(message);
    // Empty rather than null, so getLocalizedMessage returns the message unchanged.
    this.errors = Collections.<ValidationError>emptyList();
    this.validator = null;
  }

  public ValidationException(String message, Throwable throwable) {
    super(message, throwable);
    this.errors = Collections.<ValidationError>emptyList();
    this.validator = null;
  }

  /**
   * @param message the message
   * @param errors  the validation error list (see {@link ValidationError})
   */
  public ValidationException(String message, List<ValidationError> errors, DomainModelValidator validator) {
    super(message);
    // Kept as given, not copied; must not be null, since getLocalizedMessage calls isEmpty on it.
    this.errors = errors;
    this.validator = validator;
  }

  /**
   * @return the validation error list (see {@link ValidationError})
   */
  public List<ValidationError> getErrors() {
    return errors;
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Throwable#getLocalizedMessage()
   */
  @Override
  public String getLocalizedMessage() {
    if (errors.isEmpty()) {
      return getMessage();
    }
    // Each error follows the message on its own line, and the result ends with a newline.
    StringBuilder sb = new StringBuilder(getMessage());
    if (!errors.isEmpty()) {
      sb.append('\n');
      for (ValidationError error : errors) {
        // With a validator each error becomes a line like name[id]=message, localized to the JVM
        // default locale; otherwise the error's toString is used.
        if (validator != null) {
          ValidatingElement element = error.getValidatingElement();
          sb.append(element.getName());
          sb.append('[');
          sb.append(element.getId());
          sb.append("]=");
          sb.append(
              validator.getErrorMessage(Locale.getDefault(), error)
          );
        } else {
          sb.append(error);
        }
        sb.append('\n');
      }
    }
    return sb.toString();
  }
}
