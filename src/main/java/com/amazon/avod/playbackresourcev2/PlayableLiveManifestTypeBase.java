package com.amazon.avod.playbackresourcev2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for live manifest types.
 */
public abstract class PlayableLiveManifestTypeBase  {
  /**
   * Both settings are never null once constructed. The constructor rejects null, and the property
   * names match the JSON keys.
   */
  @Nonnull @JsonProperty("daiSettings") private final DaiSettings mDaiSettings;
  @Nonnull @JsonProperty("embeddedTrickplaySettings") private final EmbeddedTrickplaySettings mEmbeddedTrickplaySettings;

  /**
   * The constructor.
   *
   * @param daiSettings - The daiSettings to use.
   * @param embeddedTrickplaySettings - The embeddedTrickplaySettings to use.
   */
  public PlayableLiveManifestTypeBase(
      @Nonnull @JsonProperty("daiSettings") final DaiSettings daiSettings,
      @Nonnull @JsonProperty("embeddedTrickplaySettings") final EmbeddedTrickplaySettings embeddedTrickplaySettings
      ) {
    // A null argument throws NullPointerException naming the parameter. Deserialization that
    // leaves either key out therefore fails.
    mDaiSettings = Preconditions.checkNotNull(daiSettings, "daiSettings");
    mEmbeddedTrickplaySettings = Preconditions.checkNotNull(embeddedTrickplaySettings, "embeddedTrickplaySettings");
  }

  /**
   * Gets the daiSettings.
   * @return The daiSettings.
   */
  @JsonProperty("daiSettings")
  @Nonnull
  public DaiSettings getDaiSettings() { return mDaiSettings; }

  /**
   * Gets the embeddedTrickplaySettings.
   * @return The embeddedTrickplaySettings.
   */
  @JsonProperty("embeddedTrickplaySettings")
  @Nonnull
  public EmbeddedTrickplaySettings getEmbeddedTrickplaySettings() { return mEmbeddedTrickplaySettings; }

  /**
   * The constructor - Do a full deep copy of DaiSettings and EmbeddedTrickplaySettings.
   *
   * @param other - a PlayableLiveManifestTypeBase object
   */
  public PlayableLiveManifestTypeBase(
                                      @Nonnull final PlayableLiveManifestTypeBase other) {
      // Builds new settings objects so that setters called on the copy's DaiSettings or
      // SupportedDaiFeatures do not change the source. The strings are immutable, so they are
      // shared, and a null supportedDaiFeatures stays null.
      this(new DaiSettings(other.getDaiSettings().getSupportsDai(),
                      other.getDaiSettings().getSupportedDaiFeatures() == null ? null
                              : new DaiSettings.SupportedDaiFeatures(other.getDaiSettings().getSupportedDaiFeatures().getSupportsEmbeddedTrickplay())), 
              new EmbeddedTrickplaySettings(other.getEmbeddedTrickplaySettings().getSupportsEmbeddedTrickplay())
              );
  }
  
  /** DaiSettings */
  public static class DaiSettings {
    /**
     * Held as a String, not a boolean, and not final because setSupportsDai can replace it.
     */
    @Nonnull @JsonProperty("supportsDai") private String mSupportsDai;
    /**
     * May be null. The getter below leaves it out of serialized JSON when null.
     */
    @Nullable @JsonProperty("supportedDaiFeatures") private SupportedDaiFeatures mSupportedDaiFeatures ;

    /**
     * The constructor.
     *
     * @param supportsDai - The supportsDai value, as a String.
     * @param supportedDaiFeatures - The supported DAI features, may be null.
     */
    public DaiSettings(
        @Nonnull @JsonProperty("supportsDai") final String supportsDai,
        @Nullable @JsonProperty("supportedDaiFeatures") final SupportedDaiFeatures supportedDaiFeatures) {
      mSupportsDai = Preconditions.checkNotNull(supportsDai, "supportsDai");
      mSupportedDaiFeatures = supportedDaiFeatures;
    }

    /** SupportedDaiFeatures */
    public static class SupportedDaiFeatures {
      /**
       * Not null-checked here or in the setter, so it may hold null.
       */
      @JsonProperty("supportsEmbeddedTrickplay") private String mSupportsEmbeddedTrickplay;
      /**
       * The constructor.
       *
       * @param supportsEmbeddedTrickplay - The supportsEmbeddedTrickplay value, as a String.
       */
      public SupportedDaiFeatures(
          @JsonProperty("supportsEmbeddedTrickplay") final String supportsEmbeddedTrickplay) {
          mSupportsEmbeddedTrickplay = supportsEmbeddedTrickplay;
      }
      

      @JsonProperty("supportsEmbeddedTrickplay") 
      public String getSupportsEmbeddedTrickplay() {
          return mSupportsEmbeddedTrickplay;
      }

      /**
       * Sets supportsEmbeddedTrickplay.
       * @param supportsEmbeddedTrickplay - The supportsEmbeddedTrickplay value, as a String.
       */
      public void setSupportsEmbeddedTrickplay(@Nonnull final String supportsEmbeddedTrickplay) {
                    mSupportsEmbeddedTrickplay = supportsEmbeddedTrickplay;
      }
    }

    /**
     * NON_EMPTY drops a null value from serialized output instead of writing the key as null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("supportedDaiFeatures") 
    public SupportedDaiFeatures getSupportedDaiFeatures() {
      return mSupportedDaiFeatures;
    }
    @JsonProperty("supportsDai") 
    public String getSupportsDai() {
      return mSupportsDai;
    }

    /**
     * Sets supportsDai.
     *
     * @param supportsDai - The supportsDai value, as a String.
     */
    public void setSupportsDai(@Nonnull final String supportsDai) {
      // The setter keeps the same non-null rule as the constructor.
      mSupportsDai = Preconditions.checkNotNull(supportsDai, "supportsDai");
    }
    
  }

  /** EmbeddedTrickplaySettings */
  public static class EmbeddedTrickplaySettings {
    @Nonnull @JsonProperty("supportsEmbeddedTrickplay") private String mSupportsEmbeddedTrickplay;

    /**
     * The constructor.
     *
     * @param supportsEmbeddedTrickplay - The supportsEmbeddedTrickplay value, as a String.
     */
      public EmbeddedTrickplaySettings(
          @Nonnull @JsonProperty("supportsEmbeddedTrickplay") final String supportsEmbeddedTrickplay) {
          mSupportsEmbeddedTrickplay = Preconditions.checkNotNull(supportsEmbeddedTrickplay, "supportsEmbeddedTrickplay");
    }
    
    /**
     * Gets supportsEmbeddedTrickplay.
     * @return The supportsEmbeddedTrickplay value.
     */
    @JsonProperty("supportsEmbeddedTrickplay") 
    public String getSupportsEmbeddedTrickplay() {
        return mSupportsEmbeddedTrickplay;
    }
  }

}
