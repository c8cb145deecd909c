/*
 * Wraps another SubtitleRenderer for live streams, forwarding every call to it and adding control
 * of subtitle downloads through the PlaybackExperienceController. Stopping rendering also stops
 * the download. Selecting a language maps its code back to a live download code and starts
 * downloading that track. startRenderingSubtitles() does not restart a download, so downloading
 * resumes only on the next updateCurrentSubtitleLanguage() call.
 */
package com.amazon.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.Map;

public class SubtitleStreamingRenderer implements SubtitleRenderer {

    public final SubtitleRenderer mDelegateRenderer;
    public final PlaybackExperienceController mPlaybackExperienceController;
    public final LiveLanguageTransformer mLiveLanguageTransformer;

    public SubtitleStreamingRenderer(
            final SubtitleRenderer delegateRenderer,
            final PlaybackExperienceController playbackExperienceController) {
        mLiveLanguageTransformer = new LiveLanguageTransformer();
        Preconditions.checkNotNull(delegateRenderer, "DelegateRenderer");
        mDelegateRenderer = delegateRenderer;

        Preconditions.checkNotNull(playbackExperienceController, "PlaybackExperienceController");
        mPlaybackExperienceController = playbackExperienceController;

        Preconditions.checkNotNull(mLiveLanguageTransformer, "liveLanguageTransformer");
    }

    @Override
    public void addLanguage(final SubtitleLanguage language,
                            final SubtitleCollection subtitleCollection,
                            final Optional<Long> startTime,
                            final Optional<Long> endTime) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");
        // The argument checks are repeated here, so null input fails at this layer whatever the
        // delegate checks.
        mDelegateRenderer.addLanguage(language, subtitleCollection, startTime, endTime);
    }

    @Override
    public void clear() {
        mDelegateRenderer.clear();
    }

    @Override
    public SubtitleLanguage getCurrentSubtitleLanguage() {
        return mDelegateRenderer.getCurrentSubtitleLanguage();
    }

    @Override
    public void render() {
        mDelegateRenderer.render();
    }

    @Override
    public void startRenderingSubtitles() {
        mDelegateRenderer.startRenderingSubtitles();
    }

    @Override
    public void stopRenderingSubtitles() {
        mDelegateRenderer.stopRenderingSubtitles();
        // The delegate is stopped first and the download second; startRenderingSubtitles() does
        // not undo the download stop.
        mPlaybackExperienceController.stopSubtitleDownload();
    }

    @Override
    public void updateCurrentSubtitleLanguage(final SubtitleLanguage language) {
        Preconditions.checkNotNull(language, "language");
        // The delegate's language changes even when no download code is found below.
        mDelegateRenderer.updateCurrentSubtitleLanguage(language);
        final String languageCode = language.mLanguageCode;
        Preconditions.checkNotNull(languageCode, "languageCode");
        // Map the subtitle language code back to the live download code
        final Map languageCodeMapping =
                mLiveLanguageTransformer.mLiveLanguageConfig.getLanguageCodeMapping().inverse();
        // The code is lower-cased with Locale.US before the lookup, so the result does not depend
        // on the device locale; for example, "EN" looks up "en". The inverse map turns subtitle
        // codes back into keys of the configured mapping, and that key is lower-cased again below.
        final String mappedCode = (String) languageCodeMapping.get(languageCode.toLowerCase(Locale.US));
        final String downloadCode = mappedCode == null ? null : mappedCode.toLowerCase(Locale.US);
        // A language with no entry in the mapping starts no download and leaves any earlier
        // download untouched.
        if (downloadCode != null) {
            mPlaybackExperienceController.startSubtitleDownload(downloadCode);
        }
    }

    @Override
    public void updateSpokenLanguage(final String spokenLanguage) {
        mDelegateRenderer.updateSpokenLanguage(spokenLanguage);
    }
}
