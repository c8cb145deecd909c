package com.amazon.firecard.template.utils;

/**
 * Provides method necessary to return immutable object that will not be result of copy object.
 *
 */
public interface Copyable {
  /**
   * Copies component
   *
   * @return new object with same values but not linked to copied object
   */
  Object copy();
}
