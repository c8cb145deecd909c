package com.amazon.imdb.tv;

/**
 * Wrapper type for an identifier string.
 */
public interface Identifier<T> {
  /**
   * Returns the raw identifier string wrapped by this type.
   */
  String getId();
}
