/*
 * Holds immutable extra settings for player creation, at present a single debug-options flag. It
 * has value-based equality, a matching hash and a readable string form.
 */
package com.amazon.video.sdk.player;

/**
 * AdditionalPlayerConfigs
 *
 * Additional player configuration to be passed in during player creation
 *
 * @property enableDebugOptions enable debug options for playback, default to off
 */
public final class AdditionalPlayerConfigs {
  public final boolean enableDebugOptions;

  /**
   * The no-argument form leaves debug options off.
   */
  public AdditionalPlayerConfigs() {
    this.enableDebugOptions = false;
  }

  public AdditionalPlayerConfigs(boolean enableDebugOptions) {
    this.enableDebugOptions = enableDebugOptions;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AdditionalPlayerConfigs)) {
      return false;
    }
    AdditionalPlayerConfigs additionalPlayerConfigs = (AdditionalPlayerConfigs) other;
    return this.enableDebugOptions == additionalPlayerConfigs.enableDebugOptions;
  }

  @Override
  public int hashCode() {
    // Maps true to 1 and false to 0; equals compares only this flag, so equal configs always get
    // the same hash.
    return (enableDebugOptions ? 1 : 0) != 0 ? 1 : 0;
  }

  @Override
  public String toString() {
    // Produces text such as AdditionalPlayerConfigs(enableDebugOptions=true).
    StringBuilder outString = new StringBuilder("AdditionalPlayerConfigs(enableDebugOptions=");
    outString.append(enableDebugOptions);
    outString.append(')');
    return outString.toString();
  }
}
