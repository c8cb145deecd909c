/*
 * Carries a snapshot of the media player's state as a JSON object: a caller fills the public
 * fields of the nested Builder, passes it to the constructor, then sets current time and duration
 * through the setters, since the constructor starts both at zero. Jackson writes each annotated
 * field under its JSON name. Because of NON_NULL inclusion only a null source string can be left
 * out; the other fields are primitives and are always written.
 */
package com.amazon.avod.media.playback.iva;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Response which contains information about the media's current attributes.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetMediaStateResponse {

    @JsonProperty("currentSrc")
    private final String mCurrentSrc;

    @JsonProperty("currentTime")
    private double mCurrentTime;

    @JsonProperty("duration")
    private double mDuration;

    @JsonProperty("muted")
    private final boolean mMuted;

    @JsonProperty("paused")
    private final boolean mPaused;

    @JsonProperty("volume")
    private final double mVolume;

    @JsonProperty("fullscreen")
    private final boolean mFullscreen;

    @JsonProperty("ended")
    private boolean mEnded;

    public GetMediaStateResponse(final Builder builder) {
        mCurrentSrc = builder.mCurrentSrc;
        // Current time and duration are not taken from the Builder; they stay 0.0 until
        // setCurrentTime and setDuration are called.
        mCurrentTime = 0.0;
        mDuration = 0.0;
        mMuted = builder.mMuted;
        mPaused = builder.mPaused;
        mVolume = builder.mVolume;
        mFullscreen = builder.mFullscreen;
        mEnded = builder.mEnded;
    }

    public double getCurrentTime() {
        return mCurrentTime;
    }

    public double getDuration() {
        return mDuration;
    }

    public double getVolume() {
        return mVolume;
    }

    public void setCurrentTime(final double currentTime) {
        mCurrentTime = currentTime;
    }

    public void setDuration(final double duration) {
        mDuration = duration;
    }

    @Override
    public String toString() {
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("currentSrc", mCurrentSrc);
        helper.add("currentTime", mCurrentTime);
        helper.add("duration", mDuration);
        helper.add("ended", mEnded);
        helper.add("muted", mMuted);
        helper.add("paused", mPaused);
        helper.add("volume", mVolume);
        helper.add("fullscreen", mFullscreen);
        return helper.toString();
    }

    /**
     * Plain holder whose values the constructor copies once, so changing a Builder afterwards does
     * not alter a response already built from it.
     */
    public static class Builder {
        public String mCurrentSrc;
        public boolean mMuted;
        public boolean mPaused;
        public double mVolume;
        public boolean mFullscreen;
        public boolean mEnded;
    }
}
