package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * One step of streaming bitrate selection: takes the quality chosen so far and returns the
 * quality it would play instead (or the same one).
 */
public interface StreamingBitrateSelectionComponent {
    void initialize(@Nonnull ContentSessionContext contentSessionContext);

    @Nonnull
    QualityLevel selectQuality(@Nonnull StreamingBitrateSelectionState state, @Nonnull QualityLevel chosenQualityLevel);
}
