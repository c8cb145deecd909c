/*
 * Contract for a subtitle renderer. Languages are added with their collections and one is made
 * current, while start, stop and render drive the drawing. updateSpokenLanguage takes a plain
 * string rather than a SubtitleLanguage.
 */
package com.amazon.avod.playbackclient.subtitle.presenters;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.Optional;

/**
 * Interface that represents a subtitle renderer.
 */
public interface SubtitleRenderer {
    void startRenderingSubtitles();
    void stopRenderingSubtitles();
    void render();
    /**
     * numFragments and streamOffset are Guava Optionals, so a missing value is passed as
     * Optional.absent() rather than null.
     */
    void addLanguage(final SubtitleLanguage language,
                     final SubtitleCollection collection,
                     final Optional<Long> numFragments,
                     final Optional<Long> streamOffset);

    void clear();
    SubtitleLanguage getCurrentSubtitleLanguage();

    void updateCurrentSubtitleLanguage(final SubtitleLanguage language);
    void updateSpokenLanguage(String language);
}
