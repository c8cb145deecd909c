/*
 * One stage of bitrate selection. Call initialize with the session context first, then
 * selectQuality for each decision.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

/**
 * One step of streaming bitrate selection: takes the quality chosen so far and returns the
 * quality it would play instead (or the same one).
 */
public interface StreamingBitrateSelectionComponent {
    void initialize(ContentSessionContext contentSessionContext);

    /**
     * Returns the level this stage settles on, given the level chosen so far; it may be the same
     * level that was passed in.
     */
    QualityLevel selectQuality(StreamingBitrateSelectionState state, QualityLevel chosenQualityLevel);
}
