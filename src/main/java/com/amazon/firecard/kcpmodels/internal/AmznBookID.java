package com.amazon.firecard.kcpmodels.internal;

import com.amazon.firecard.kcpmodels.BookType;
import com.amazon.firecard.kcpmodels.IBookID;

/**
 * AmazonBookID (ASIN and book type) implementation.
 */
public class AmznBookID implements IBookID {
  private static final String TAG = "AmznBookID";

  private final String mAsin;
  private final BookType mType;

  private static final String SERIALIZED_PREFIX = "AMZNID0";
  private static final String DIVIDER = "/";

  /**
   * asin and type must not be null; equals, hashCode and getSerializedForm dereference both.
   */
  public AmznBookID(String asin, BookType type) {
    mAsin = asin;
    mType = type;
  }
  /**
   * Parse the string.  Returns the parsed AmznBookID.
   *
   * @param serialized_form the serialized form of AmznBookID
   * @return parsed AmznBookID.  Unable to parse the input String, returns null.
   */
  public static AmznBookID parse(String serialized_form) {
    // We aren't able to parse this...
    if (serialized_form == null || serialized_form.length() == 0) {
      return null;
    }
    // Wrong prefix
    if (!serialized_form.startsWith(SERIALIZED_PREFIX)) {
      return null;
    }

    // The serialized form ends with DIVIDER; split drops the trailing empty piece
    String[] splitPieces = serialized_form.split(DIVIDER);

    // Malformed format
    if (splitPieces.length != 3) {
      return null;
    }

    // An asin containing the divider adds pieces and is rejected by the length check above.
    String inputBookType = splitPieces[2];
    int intBookType;

    // If we're unable to parse a number out of this, it's a NumberFormatException
    try {
      // A non-numeric type lets NumberFormatException escape instead of returning null.
      intBookType = Integer.parseInt(inputBookType);
    } catch (NumberFormatException e) {
      throw e;
    }

    // Look up the book type by its value; unknown values yield null
    final BookType[] bookTypes = BookType.values();
    for (int i=0; i < bookTypes.length; i++) {
      BookType type = bookTypes[i];
      if (intBookType == type.getValue()) {
        return new AmznBookID(splitPieces[1], type);
      }
    }

    return null;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AmznBookID)) {
      return false;
    }

    AmznBookID id = (AmznBookID) o;
    return (mAsin.equals(id.mAsin) && mType == id.mType);
  }

  public String getAsin() {
    return mAsin;
  }

  /**
   * Transform BookID into single string value.
   * the string value inside should uniquely describe the book universally.
   *
   * @return Serialized Form of AmznBookID as String
   */
  @Override
  public String getSerializedForm() {
    // Example: asin "B000" with BT_EBOOK gives "AMZNID0/B000/0/", which parse reads back to an
    // equal id.
    return SERIALIZED_PREFIX + DIVIDER +
            mAsin + DIVIDER +
            Integer.toString(mType.getValue()) + DIVIDER;
  }

  public BookType getType() {
    return mType;
  }

  @Override
  public int hashCode() {
    // Built from the same asin and type that equals compares, so equal ids hash alike.
    return getSerializedForm().hashCode();
  }

  /**
   * @return Serialized Form of AmznBookID as String
   */
  @Override
  public String toString() {
    return getSerializedForm();
  }
}
