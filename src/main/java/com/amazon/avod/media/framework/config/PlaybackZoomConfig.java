/*
 * Holds the playback zoom settings as a lazily created singleton. Three server values say whether
 * zoom is on, whether a chosen zoom persists, and what the default zoom level name is. An internal
 * value stores the persisted zoom level name that the setter writes. getPlaybackZoomLevel combines
 * these to pick the level for the player's first zoom setup, turning stored names back into
 * PlaybackZoomLevel values.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.playback.PlaybackZoomLevel;
import com.google.common.base.Strings;

/**
 * Config class for all playback zoom configuration values
 */
public class PlaybackZoomConfig extends ConfigBase {

    /**
     * The holder class builds the instance only when getInstance first reads INSTANCE, and JVM
     * class initialization runs that construction once.
     */
    public static final class SingletonHolder {
        private static final PlaybackZoomConfig INSTANCE = new PlaybackZoomConfig();

        private SingletonHolder() {}
    }

    public static PlaybackZoomConfig getInstance() {
        return PlaybackZoomConfig.SingletonHolder.INSTANCE;
    }

    private final ConfigurationValue<String> mDefaultPlaybackZoomLevel;

    private final ConfigurationValue<Boolean> mPersistentZoomEnabled;

    private final ConfigurationValue<Boolean> mEnableZoomFeature;

    private ConfigurationValue<String> mPersistentPlaybackZoomLevel;

    private final ConfigurationValue<Boolean> mInvisibleZoomHasNonZeroSize;

    public PlaybackZoomConfig() {
        super("com.amazon.avod.media.framework.config");

        // Zoom feature
        mDefaultPlaybackZoomLevel = newStringConfigValue("playback_defaultZoomLevel", "NATIVE", ConfigType.SERVER);
        // Persistence is off by default, so getPlaybackZoomLevel falls back to the default level
        // unless the server turns this on.
        mPersistentZoomEnabled = newBooleanConfigValue("playback_persistentZoomEnabled", false, ConfigType.SERVER);
        mEnableZoomFeature = newBooleanConfigValue("playback_enableZoomFeature", true, ConfigType.SERVER);
        // INTERNAL type with an empty default. Nothing is persisted until
        // setPersistentPlaybackZoomLevel writes a name, and getPlaybackZoomLevel treats an empty
        // value as no persisted level.
        mPersistentPlaybackZoomLevel = newStringConfigValue("playback_persistentZoomLevel", "", ConfigType.INTERNAL);

        mInvisibleZoomHasNonZeroSize = newBooleanConfigValue("playback_invisibleZoomHasNonZeroSize", true, ConfigType.SERVER);
    }

    /**
     * @return is invisible zoom view size non-zero
     */
    public boolean doesInvisibleZoomHaveNonZeroSize() {
        return mInvisibleZoomHasNonZeroSize.getValue();
    }

    /**
     * @return playback zoom level
     */
    public PlaybackZoomLevel getDefaultPlaybackZoomLevel() {
        return PlaybackZoomLevel.getZoomLevelFromName(mDefaultPlaybackZoomLevel.getValue());
    }

    /**
     * @return persistent zoom level
     */
    public PlaybackZoomLevel getPersistentPlaybackZoomLevel() {
        return PlaybackZoomLevel.getZoomLevelFromName(mPersistentPlaybackZoomLevel.getValue());
    }

    /**
     * @return playback zoom level used for initial player setup of zoom
     */
    public PlaybackZoomLevel getPlaybackZoomLevel() {
        // The persisted level is used only when all three hold: the feature is enabled,
        // persistence is enabled, and the stored name is non-null and non-empty. With the shipped
        // defaults persistence is false, so the server default "NATIVE" is used even if a name was
        // stored.
        return (isZoomFeatureEnabled() && isPersistentZoomEnabled() && !Strings.isNullOrEmpty(mPersistentPlaybackZoomLevel.getValue()))
                ? getPersistentPlaybackZoomLevel() : getDefaultPlaybackZoomLevel();
    }

    /**
     * @return is persistent zoom enabled
     */
    public boolean isPersistentZoomEnabled() {
        return mPersistentZoomEnabled.getValue();
    }

    /**
     * @return is zoom feature enabled
     */
    public boolean isZoomFeatureEnabled() {
        return mEnableZoomFeature.getValue();
    }

    /**
     * @param persistentPlaybackZoomLevel playback zoom level
     */
    public void setPersistentPlaybackZoomLevel(final String persistentPlaybackZoomLevel) {
        // Stores the name string as given; it becomes a zoom level only when
        // getPersistentPlaybackZoomLevel reads it back.
        mPersistentPlaybackZoomLevel.updateValueString(persistentPlaybackZoomLevel);
    }
}
