package com.amazon.avod.playbackclient.subtitle.download;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.collect.ImmutableSet;

/**
 * Interface that returns the languages supported by the presenter and the languages available to play on the video asset
 */
public interface LanguageSupportedListener {
    /**
     * Both sets are immutable and may differ; a language can appear in only one.
     */
    void onLanguagesAvailable(final ImmutableSet<SubtitleLanguage> languagesSupportedByPresenter, final ImmutableSet<SubtitleLanguage> languagesAvailableToPlay);
}
