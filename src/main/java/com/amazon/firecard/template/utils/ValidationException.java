/*
 * Checked validation failure; the two-argument form gives messages like Invalid field 'name'.
 * Reason: must not be null.
 */
package com.amazon.firecard.template.utils;

public class ValidationException extends Exception {
  private static final long serialVersionUID = 4068749690877400349L;

  public ValidationException(String message) {
    super(message);
  }

  public ValidationException(String field, String reason) {
    super("Invalid field '" + field + "'. Reason: " + reason);
  }
}
