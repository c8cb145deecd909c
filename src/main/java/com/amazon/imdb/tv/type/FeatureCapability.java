package com.amazon.imdb.tv.type;

/** FeatureCapability is an enumeration that specifies UI/UX capabilities of the client. */
public enum FeatureCapability {
  FEATURE_POPULAR_CHANNEL_ROW("FEATURE_POPULAR_CHANNEL_ROW"),
  DISPLAY_ADS("DISPLAY_ADS"),
  UPDATED_INLINE_BANNER_IMAGE("UPDATED_INLINE_BANNER_IMAGE"),
  /**
   * Unlike ContentType, this enum has no safeValueOf. rawValue is what ApplicationContextInput
   * sends.
   */
  $UNKNOWN("$UNKNOWN");

  public final String rawValue;

  FeatureCapability(String rawValue) {
    this.rawValue = rawValue;
  }
}
