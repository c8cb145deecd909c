/*
 * Lists the book types, each with an integer value and a four-letter code.
 */
package com.amazon.firecard.kcpmodels;

/**
 * Book Type Enum
 */
public enum BookType {
  /**
   * Fallback type with value -1 and an empty code.
   */
  BT_UNKNOWN (-1,""),
  BT_EBOOK (0,"EBOK"),
  BT_EBOOK_SAMPLE (1,"EBSP"),
  BT_EBOOK_MAGAZINE (2,"MAGZ"),
  BT_EBOOK_NEWSPAPER (3,"NWPR"),
  BT_EBOOK_PDOC (4,"PDOC"),
  BT_EBOOK_PSNL (5,"PSNL");

  private int mValue;
  private String mName;

  BookType(int value, String name) {
    mValue = value;
    mName = name;
  }

  public String getName() {
    return mName;
  }

  public int getValue() {
    return mValue;
  }
}
