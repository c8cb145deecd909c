/*
 * An immutable value bound by Jackson, holding one flag from cuepoint playlist metadata. Unknown
 * JSON fields are ignored, so extra keys do not fail deserialization.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

/**
 * Metadata of a cuepoint playlist: whether the ad countdown timer is shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CuepointPlaylistMetadataInfo {
    private final boolean mShowCountdownTimer;

    /**
     * Jackson calls this with the showCountdownTimer property. Under Jackson's default settings, a
     * missing property gives false, the primitive default.
     */
    @JsonCreator
    public CuepointPlaylistMetadataInfo(@JsonProperty("showCountdownTimer") final boolean showCountdownTimer) {
        mShowCountdownTimer = showCountdownTimer;
    }

    public boolean getShowCountdownTimer() {
        return mShowCountdownTimer;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("showCountdownTimer", mShowCountdownTimer).toString();
    }
}
