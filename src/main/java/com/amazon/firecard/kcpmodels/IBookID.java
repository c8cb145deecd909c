package com.amazon.firecard.kcpmodels;

/**
 * Interface to Book IDs
 */
public interface IBookID {
  /**
   * Transform BookID into single string value.
   * the string value inside should uniquely describe the book universally.
   *
   * @return Serialized form
   */
  String getSerializedForm();

}
