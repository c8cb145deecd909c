package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Fields the server adds beyond these four are ignored rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeShiftPolicy {
    /**
     * All four flags are final, so an instance never changes after it is parsed.
     */
    private final boolean mPlayerControlEnabled;
    private final boolean mPlayPauseControlEnabled;
    private final boolean mSeekBackwardEnabled;
    private final boolean mSeekForwardEnabled;

    /**
     * Jackson builds instances through this constructor, and a key missing from the JSON leaves
     * its primitive flag false. The JSON key is "playerControlEnabled" although the parameter is
     * named playerControlsEnabled.
     */
    @JsonCreator
    public TimeShiftPolicy(@JsonProperty("playerControlEnabled") final boolean playerControlsEnabled,
                           @JsonProperty("playPauseControlEnabled") final boolean playPauseControlEnabled,
                           @JsonProperty("seekBackwardEnabled") final boolean seekBackwardEnabled,
                           @JsonProperty("seekForwardEnabled") final boolean seekForwardEnabled) {
        this.mPlayerControlEnabled = playerControlsEnabled;
        this.mPlayPauseControlEnabled = playPauseControlEnabled;
        this.mSeekBackwardEnabled = seekBackwardEnabled;
        this.mSeekForwardEnabled = seekForwardEnabled;
    }

    /*
     * Clients should use this field - along with its corresponding getter - to determine if
     * they should (or should not) permit a user to pause/resume playback of the live
     * stream.
     */
    public boolean isPlayPauseControlEnabled() {
        return mPlayPauseControlEnabled;
    }

    /*
     * Clients should use this field - along with its corresponding getter - to determine if
     * they should (or should not) display their video player controls when video playback
     * is in progress.
     */
    public boolean isPlayerControlEnabled() {
        return mPlayerControlEnabled;
    }

    /*
     * Clients should use this field - along with its corresponding getter - to determine if
     * they should (or should not) permit a user to seek backward (i.e., back in time) when
     * video playback of the live stream is in progress.
     */
    public boolean isSeekBackwardEnabled() {
        return mSeekBackwardEnabled;
    }

    /*
     * Clients should use this field - along with its corresponding getter - to determine if
     * they should (or should not) permit a user to seek forward (i.e., forward in time,
     * meaning a seek whose target is at or before the live streaming edge) when video
     * playback of the live stream is in progress.
     */
    public boolean isSeekForwardEnabled() {
        return mSeekForwardEnabled;
    }

    @Override
    public String toString() {
        // Labels match the JSON keys, so logged output lines up with the server payload.
        final MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(this);
        toStringHelper.add("playerControlEnabled", mPlayerControlEnabled);
        toStringHelper.add("playPauseControlEnabled", mPlayPauseControlEnabled);
        toStringHelper.add("seekBackwardEnabled", mSeekBackwardEnabled);
        toStringHelper.add("seekForwardEnabled", mSeekForwardEnabled);
        return toStringHelper.toString();
    }
}
