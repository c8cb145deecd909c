package com.amazon.imdb.tv.type;

/** ContentType is an enumeration that indicates the type of content available. */
public enum ContentType {
  HERO("HERO"),
  VOD("VOD"),
  LINEAR("LINEAR"),
  IMAGE_TEXT_LINK("IMAGE_TEXT_LINK"),
  $UNKNOWN("$UNKNOWN");

  public final String rawValue;

  ContentType(String rawValue) {
    this.rawValue = rawValue;
  }

  /**
   * Unlike valueOf, this never throws. An unmatched or null string returns $UNKNOWN, because
   * rawValue.equals(null) is false.
   */
  public static ContentType safeValueOf(String rawValue) {
    for (ContentType enumValue : values()) {
      if (enumValue.rawValue.equals(rawValue)) {
        return enumValue;
      }
    }
    return $UNKNOWN;
  }
}
