package com.amazon.avod.playback.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.util.LiveLookbackControl;
import com.amazon.avod.media.playback.util.LiveLookbackRoot;
import com.amazon.avod.media.playback.util.LiveLookbackRootMode;

/**
 * Provides playback debug override functionality.
 */
public class PlaybackDebugOverride extends MediaConfigBase {

    /**
     * The constructor is private, so the only instance is Holder.INSTANCE.
     */
    private PlaybackDebugOverride() { }

    /**
     * Provides singleton access to {@link PlaybackDebugOverride}.
     */
    public static class Holder {
        /**
         * Every millisecond override below defaults to -1, and every lookback enum override
         * defaults to null. A caller that applies a value still at its default without checking
         * will use -1 or null as a real value.
         */
        public static final PlaybackDebugOverride INSTANCE = new PlaybackDebugOverride();

        private Holder() { }
    }

    /**
     * Event duration that should be overridden
     */
    public final ConfigurationValue<Long> mLiveEventDurationMillis = newLongConfigValue("playback_liveEventDurationMillis", -1L);

    /**
     * Event start time that should be overridden
     */
    public final ConfigurationValue<Long> mLiveStartTimeMillis = newLongConfigValue("playback_liveEventStartTimeMillis", -1L);

    /**
     * Event lookback duration that should be overridden
     */
    public final ConfigurationValue<Long> mLiveEventLookBackDurationMillis = newLongConfigValue("playback_liveEventLookBackDurationMillis", -1L);

    /**
     * LookbackControl value that should be overridden
     */
    public final ConfigurationValue<LiveLookbackControl> mLookbackControl = newEnumConfigValue("playback_lookbackControl", null, LiveLookbackControl.class);

    /**
     * {@link LiveLookbackRootMode} value that should be overridden.
     */
    public final ConfigurationValue<LiveLookbackRootMode> mLookbackRootMode = newEnumConfigValue("playback_lookbackRootMode", null, LiveLookbackRootMode.class);

    /**
     * {@link LiveLookbackRoot} value that should be overridden.
     */
    public final ConfigurationValue<LiveLookbackRoot> mLookbackRoot = newEnumConfigValue("playback_lookbackRoot", null, LiveLookbackRoot.class);

    /**
     * LookbackOffset Value that should be overridden
     */
    public final ConfigurationValue<Long> mLookbackOffsetMillis = newLongConfigValue("playback_lookbackOffsetMillis", -1L);
}
