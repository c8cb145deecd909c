/*
 * Contract for keeping subtitle collections by language. updateSubtitles supplies a collection,
 * getSubtitles and getForcedNarratives return a CompositeSubtitleElement for a playback position,
 * and clear resets the state.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;

public interface SubtitleCollectionManager {
    /* update or load Subtitles for a language */
    void updateSubtitles(SubtitleLanguage language, SubtitleCollection subtitleCollection, Optional<Long> numFragments, Optional<Long> streamOffset);

    CompositeSubtitleElement getSubtitles(SubtitleLanguage language, long currentPos);

    CompositeSubtitleElement getForcedNarratives(String spokenLanguage, long currentPos);

    void clear();
}
