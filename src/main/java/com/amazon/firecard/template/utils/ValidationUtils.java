/*
 * Argument checks that throw ValidationException, using the two-argument message form, when a
 * value breaks a rule, and return normally otherwise. The empty checks for collections, strings
 * and maps first delegate to checkNotNull, so null and empty inputs report different reasons.
 */
package com.amazon.firecard.template.utils;

import java.util.Collection;
import java.util.Map;

public final class ValidationUtils {
  private ValidationUtils() {
    throw new AssertionError("No ValidationUtils instances");
  }

  public static void checkEqualTo(final int value, final int checkedValue,
                                  final String field, final String checkedField)
          throws ValidationException {
    // checkedField appears only in the message. For example, value 3 and checkedValue 4 with names
    // x and y give Invalid field 'x'. Reason: must be equal to y.
    if (!(value == checkedValue)) {
      throw new ValidationException(field, "must be equal to " + checkedField);
    }
  }

  public static void checkGreaterComparedTo(final int value, final String field, final String checkedField)
          throws ValidationException {
    // Only the sign of value is tested, so 0 or any negative number throws; checkedField is used
    // solely in the message text.
    if (!(value > 0)) {
      throw new ValidationException(field, "must be greater than " + checkedField);
    }
  }

  public static void checkGreaterOrEqualComparedTo(final int value, final String field, final String checkedField)
          throws ValidationException {
    // Zero passes here, unlike in checkGreaterComparedTo; only negative values throw.
    if (!(value >= 0)) {
      throw new ValidationException(field, "must be greater or equal than " + checkedField);
    }
  }

  /**
   * Checks that is not null and is not empty
   * @param collection to check for being empty
   * @param field collection container field name
   * @throws ValidationException if not valid
   */
  public static void checkNotEmpty(final Collection<?> collection, final String field) throws ValidationException {
    // The null check comes first, so isEmpty below never runs on null.
    checkNotNull(collection, field);
    if (collection.isEmpty()) {
      throw new ValidationException(field, "must not be empty");
    }
  }

  public static void checkNotNull(final Object object, final String field) throws ValidationException {
    if (object == null) {
      throw new ValidationException(field, "must not be null");
    }
  }

  /**
   * Checks that string is not null and not empty.
   * @param string object to check if null
   * @param field field name
   * @throws ValidationException if the String is null or empty length
   */
  public static void checkNotEmpty(final String string, final String field) throws ValidationException {
    checkNotNull(string, field);
    // Only length zero fails; a string of spaces passes.
    if (string.isEmpty()) {
      throw new ValidationException(field, "must not be empty");
    }
  }

  /**
   * Checks that is not null and is not empty
   * @param map to check for being empty
   * @param field collection container field name
   * @throws ValidationException if not valid
   */
  public static void checkNotEmpty(final Map<?, ?> map, final String field) throws ValidationException {
    checkNotNull(map, field);
    if (map.isEmpty()) {
      throw new ValidationException(field, "must not be empty");
    }
  }
}
