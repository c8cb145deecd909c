package com.amazon.avod.media.playback;

import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Identifies the source of the launching point for the initial video playback event.
 */
public enum PlaybackLaunchSource {
    /** Placeholder used when the playback launch source has not been explicitly declared. */
    DEFAULT("default"),

    /** Indicates in-playback carousel as the launch source. */
    IN_PLAYBACK_CAROUSEL("in_playback_carousel");

    /**
     * Lowercase key for each constant; the values must stay distinct across constants.
     */
    public final String mValue;

    private PlaybackLaunchSource(@Nonnull final String value) {
        mValue = value;
    }

    static {
        final ImmutableMap.Builder<String, PlaybackLaunchSource> mapBuilder = ImmutableMap.builder();
        for (final PlaybackLaunchSource source : PlaybackLaunchSource.values()) {
            mapBuilder.put(source.mValue, source);
        }
        // ImmutableMap's build() throws on a duplicate key, so two constants sharing a value make
        // class initialization fail.
        mapBuilder.build();
    }
}
