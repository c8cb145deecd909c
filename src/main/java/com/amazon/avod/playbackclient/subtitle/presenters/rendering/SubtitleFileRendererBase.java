/*
 * Provides the shared rendering for sidecar subtitles. Languages and their collections are handed
 * to the SubtitleCollectionManager, and each render() call asks it for the element at the current
 * playhead and pushes that element to the SubtitleTextController. mShouldRenderSubtitles is
 * toggled by start/stop and cleared by clear(), and it chooses between the selected language's
 * full subtitles and the forced narratives for mSpokenLanguage. mCurrentSubtitleLanguage is set
 * automatically by the first non-forced addLanguage() call or explicitly by
 * updateCurrentSubtitleLanguage().
 */
package com.amazon.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering.PlaybackSubtitleFileRenderer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Contains the core of the functionality that any {@link SubtitleRenderer} that renders sidecar
 * subtitles will need.
 */
public abstract class SubtitleFileRendererBase implements SubtitleRenderer {
    public final SubtitleTextController mSubtitleTextController;
    public final SubtitleCollectionManager mSubtitleCollectionManager;

    /**
     * Starts false, so a new renderer shows only forced narratives until startRenderingSubtitles()
     * is called.
     */
    public boolean mShouldRenderSubtitles;
    public SubtitleLanguage mCurrentSubtitleLanguage;
    public String mSpokenLanguage;

    /**
     * @param subtitleTextController used to update subtitles with the subtitle elements at a
     *        particular point of media playback
     * @param subtitleCollectionManager manages the {@link SubtitleCollection}s dictating when
     *        subtitle elements should be shown during media playback
     * @param spokenLanguage language used to pick forced narratives
     */
    public SubtitleFileRendererBase(
            final SubtitleTextController subtitleTextController,
            final SubtitleCollectionManager subtitleCollectionManager,
            final String spokenLanguage) {
        Preconditions.checkNotNull(subtitleTextController, "subtitleTextController");
        mSubtitleTextController = subtitleTextController;

        Preconditions.checkNotNull(subtitleCollectionManager, "subtitleCollectionManager");
        mSubtitleCollectionManager = subtitleCollectionManager;
        mSpokenLanguage = spokenLanguage;
    }

    @Override
    public void addLanguage(final SubtitleLanguage language, final SubtitleCollection subtitleCollection,
                            final Optional<Long> startTime, final Optional<Long> endTime) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");
        mSubtitleCollectionManager.updateSubtitles(language, subtitleCollection, startTime, endTime);
        // Only the first non-forced collection becomes the current language; later additions and
        // forced collections leave it unchanged. clear() does not reset the field, so the choice
        // also survives a clear.
        if (mCurrentSubtitleLanguage == null && !subtitleCollection.mIsForced) {
            updateCurrentSubtitleLanguage(language);
        }
    }

    @Override
    public void clear() {
        mShouldRenderSubtitles = false;
        mSubtitleTextController.hideSubtitle();
        // The controller is hidden before the manager is emptied; the current and spoken languages
        // are kept for later adds and renders.
        mSubtitleCollectionManager.clear();
    }

    /**
     * @return currently rendered subtitle language
     */
    @Override
    public SubtitleLanguage getCurrentSubtitleLanguage() {
        return mCurrentSubtitleLanguage;
    }

    @Override
    public void render() {
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "SUBTITLE_UPDATE");

        // Assumes the runtime instance is a PlaybackSubtitleFileRenderer; any other subclass that
        // calls render() gets a ClassCastException here.
        final long playheadPositionMilliseconds =
                ((PlaybackSubtitleFileRenderer) this).mVideoPlayer.getCurrentPosition();

        final CompositeSubtitleElement subtitleElement;
        // With rendering off, forced narratives for the spoken language are still fetched and
        // shown, which is why the element is set on both paths.
        if (mShouldRenderSubtitles) {
            subtitleElement = mSubtitleCollectionManager.getSubtitles(mCurrentSubtitleLanguage,
                                                            playheadPositionMilliseconds);
        } else {
            subtitleElement = mSubtitleCollectionManager.getForcedNarratives(
                    mSpokenLanguage, playheadPositionMilliseconds);
        }

        mSubtitleTextController.setSubtitle(subtitleElement);
        // showSubtitle() runs on every render, so a hide from stopRenderingSubtitles() or clear()
        // lasts only until the next render() call.
        mSubtitleTextController.showSubtitle();
        Profiler.endTrace(trace);
    }

    @Override
    public void startRenderingSubtitles() {
        mShouldRenderSubtitles = true;
    }

    @Override
    public void stopRenderingSubtitles() {
        mShouldRenderSubtitles = false;
        mSubtitleTextController.hideSubtitle();
    }

    @Override
    public void updateCurrentSubtitleLanguage(final SubtitleLanguage language) {
        Preconditions.checkNotNull(language, "languageCode");
        // Takes effect on the next render(); nothing is redrawn here.
        mCurrentSubtitleLanguage = language;
    }

    @Override
    public void updateSpokenLanguage(String spokenLanguage) {
        mSpokenLanguage = spokenLanguage;
    }
}
