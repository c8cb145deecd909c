/*
 * Filters the server's subtitle list into usable tracks and reports which languages are available.
 * call drops entries lacking a language code or display name, keeps only the first entry per
 * language, and splits forced narratives from regular subtitles. With nothing usable it marks the
 * shared response holder unavailable and cancelled, returning a successful result for an empty
 * input list and a failed one when every entry was filtered out. Otherwise it marks the holder
 * available, hands the combined list to the download action as the next action, and waits on a
 * latch for startDownload to supply the listener, or for a timeout, before reporting languages.
 * mSubtitles and mPluginContext must be set before call.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.core.Subtitle;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.media.download.plugin.action.ContentFetcherPluginActionBase;
import com.amazon.avod.media.download.plugin.action.ContentPluginActionResult;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.playbackclient.subtitle.download.LanguageSupportedListener;
import com.amazon.avod.playbackclient.subtitle.download.SubtitlePluginResponseHolder;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class SubtitleLanguageAction extends ContentFetcherPluginActionBase {
    // Waits for the LanguageSupportedListener to be set; after this timeout the languages are notified anyway
    public final CountDownLatch mInitializationLatch;
    /**
     * Read from SubtitleConfig once at construction; later config changes do not affect an
     * existing action.
     */
    public final long mInitializationLatchTimeoutInMillis;

    // Helper to download SubtitleData and Subtitle File.
    public final SubtitleDownloadAction mDownloadAction;

    public final SubtitlesLanguageHelper mSubtitlesLanguageHelper;

    /**
     * Null until startDownload assigns it; if still null after the wait, notifyAvailableLanguages
     * skips the callback.
     */
    public LanguageSupportedListener mLanguageSupportedListener;

    public final SubtitlePluginResponseHolder mSubtitlePluginResponseHolder;
    /**
     * Raw server list; it is dereferenced in call without a null check, so it must be set first.
     */
    public ImmutableList<Subtitle> mSubtitles;

    /**
     * Passed as both language sets when nothing usable was found.
     */
    public static final ImmutableSet<SubtitleLanguage> NO_SUBTITLES = ImmutableSet.of();

    /**
     * Container for holding the result from processing the list of subtitles given by the server.
     */
    public static class SubtitleProcessingResult {

        // List of forced narratives.
        @Nonnull
        public final ImmutableList<Subtitle> mForcedNarratives;

        // The subtitles that are not forced narratives.
        @Nonnull
        public final ImmutableList<Subtitle> mSubtitles;

        // Languages of the duplicated subtitles that are not forced narratives
        @Nonnull
        public final ImmutableSet<SubtitleLanguage> mDuplicateLanguages;

        // The number of response that is dropped during processing due to missing attributes
        public final int mNumMalformedResponses;

        /**
         * Stores the values as given, without copying or validation; call passes a non-negative
         * malformed count.
         */
        public SubtitleProcessingResult(@Nonnull final ImmutableList<Subtitle> forcedNarratives,
                                        @Nonnull final ImmutableList<Subtitle> subtitles,
                                        @Nonnull final ImmutableSet<SubtitleLanguage> duplicatedLanguages,
                                        @Nonnegative final int numMalformedResponses) {
            mForcedNarratives = forcedNarratives;
            mSubtitles = subtitles;
            mDuplicateLanguages = duplicatedLanguages;
            mNumMalformedResponses = numMalformedResponses;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("acceptedSubtitles", mSubtitles)
                    .add("acceptedNarratives", mForcedNarratives)
                    .add("duplicatedLanguages", mDuplicateLanguages)
                    .add("numMalformedResponses", mNumMalformedResponses)
                    .toString();
        }
    }

    /**
     * The latch starts at one, so the single countDown from startDownload releases it.
     */
    public SubtitleLanguageAction(@Nonnull final DownloadService downloadService,
                                  @Nonnull final SubtitlePluginResponseHolder subtitlePluginResponseHolder) {

        final SubtitleDownloadAction downloadAction = new SubtitleDownloadAction(downloadService, subtitlePluginResponseHolder);
        final SubtitlesLanguageHelper subtitlesLanguageHelper = new SubtitlesLanguageHelper();
        final CountDownLatch initializationLatch = new CountDownLatch(1);
        final long initializationLatchTimeoutInMillis =
                SubtitleConfig.SingletonHolder.sInstance.mSubtitleLanguageInitializationLatchTimeoutInMillis.getValue();

        mDownloadAction = Preconditions.checkNotNull(downloadAction, "SubtitleDownloadAction cannot be null");
        mSubtitlesLanguageHelper = Preconditions.checkNotNull(subtitlesLanguageHelper, "SubtitlesLanguageHelper cannot be null");
        mSubtitlePluginResponseHolder = Preconditions.checkNotNull(subtitlePluginResponseHolder, "SubtitlePluginResponseHolder cannot be null");
        mInitializationLatch = Preconditions.checkNotNull(initializationLatch, "initializationLatch");
        mInitializationLatchTimeoutInMillis = initializationLatchTimeoutInMillis;
    }

    @Nonnull
    @Override
    public ContentPluginActionResult call() throws Exception {
        Preconditions.checkState(mPluginContext != null, "Must initialize the plugin context");

        // Cleared first so every unavailable return leaves no next action; only the success path
        // sets the download action.
        mNextAction = null;

        // Returns before any filtering; a non-empty list that filters down to nothing is handled
        // further down as a failure.
        if (mSubtitles.isEmpty()) {
            // onSubtitlesUnavailable(false) marks the request as successful.
            return onSubtitlesUnavailable(false);
        }

        final ImmutableList.Builder<Subtitle> subtitleNarrations = new ImmutableList.Builder<>();
        final ImmutableList.Builder<Subtitle> villRawSubtitles = new ImmutableList.Builder<>();

        int numMalformedResponses = 0;

        // using set since it automatically checks for uniqueness
        final Set<SubtitleLanguage> existedLanguages = new HashSet<>();

        final ImmutableSet.Builder<SubtitleLanguage> playerManagedDuplicatedLanguagesBuilder = new ImmutableSet.Builder<>();

        // Example: regular en, regular en, forced fr, and a regular entry with a blank code give
        // regular [en], narratives [fr], duplicates {en} and one malformed response.
        for (final Subtitle subtitle : mSubtitles) {
            // Only regular entries count as malformed; forced narratives missing a code or name
            // are dropped without being counted.
            if (Strings.isNullOrEmpty(subtitle.mLanguageCode) || Strings.isNullOrEmpty(subtitle.mDisplayName)) {
                DLog.warnf("No language code/display name available for subtitle");
                if (!subtitle.mIsForcedNarrative) {
                    numMalformedResponses++;
                }
                continue;
            }

            final SubtitleLanguage subtitleLanguage = new SubtitleLanguage(subtitle);
            // add returns false for a language already seen, so the first entry wins; a duplicate
            // is recorded only when it is not a forced narrative.
            if (!existedLanguages.add(subtitleLanguage)) {
                // Keeping the first one and drops the latter ones
                DLog.logf("Skipping subtitles for %s. It is a duplicate", subtitleLanguage);
                if (!subtitle.mIsForcedNarrative) {
                    playerManagedDuplicatedLanguagesBuilder.add(subtitleLanguage);
                }
                continue;
            }

            if (subtitle.mIsForcedNarrative) {
                subtitleNarrations.add(subtitle);
            } else {
                villRawSubtitles.add(subtitle);
            }
        }


        final SubtitleProcessingResult subtitleProcessingResult = new SubtitleProcessingResult(subtitleNarrations.build(),
                villRawSubtitles.build(), playerManagedDuplicatedLanguagesBuilder.build(), numMalformedResponses);


        DLog.logf("Processed all timed text from the server; result: %s", subtitleProcessingResult);
        // Copied into a list since concat creates a lazy view.
        List<Subtitle> result = Lists.newArrayList(Iterables.concat(
                subtitleProcessingResult.mForcedNarratives,
                subtitleProcessingResult.mSubtitles));

        ImmutableSet<SubtitleLanguage> subtitleLanguages = mSubtitlesLanguageHelper.transformToSubtitleLanguage(subtitleProcessingResult.mSubtitles);

        ImmutableSet<SubtitleLanguage> forcedNarrativeLanguages = mSubtitlesLanguageHelper.transformToSubtitleLanguage(subtitleProcessingResult.mForcedNarratives);

        // Counts regular entries in the raw list, malformed and duplicate ones included, so it can
        // exceed the number of accepted languages.
        final int numAvailable = getSubtitleLanguageCount();
        // A null log builder throws NullPointerException here, before any availability is set.
        Objects.requireNonNull(mSubtitlePluginResponseHolder.mSubtitleLogBuilder);
        Preconditions.checkArgument(numAvailable >= 0, "numAvailablecannot be negative");
        Preconditions.checkArgument(subtitleProcessingResult.mNumMalformedResponses >= 0, "numMalformed be negative");
        Preconditions.checkArgument(subtitleLanguages.size() >= 0, "numAccepted be negative");
        Preconditions.checkNotNull(subtitleProcessingResult.mDuplicateLanguages, "duplicateLanguages");

        // Because duplicates always keep their first entry, this list is empty only when every raw
        // entry lacked a language code or display name.
        if (result.isEmpty()) {
            // onSubtitlesUnavailable(true) marks the request as failed.
            return onSubtitlesUnavailable(true);
        }

        mSubtitlePluginResponseHolder.mAvailability = PluginLoadStatus.Availability.AVAILABLE;

        // The download action gets the same plugin context and the filtered list, and becomes the
        // next action so the chain continues with downloading.
        mDownloadAction.mPluginContext = mPluginContext;
        mDownloadAction.mSubtitleList = Preconditions.checkNotNull(result, "subtitleList");
        mNextAction = mDownloadAction;

        // Runs after the next action is set; it may block this thread for up to the latch timeout.
        notifyAvailableLanguages(subtitleLanguages, forcedNarrativeLanguages);
        return ContentFetcherPluginActionBase.createSuccessfulResult("Got list of subtitles by language");
    }

    /**
     * Counts over the raw mSubtitles rather than the filtered result; the example input above
     * gives 3 (two en entries plus the blank one).
     */
    @Deprecated
    private int getSubtitleLanguageCount() {
        // Counts the subtitles that are not forced narratives.
        int numAvailable = 0;
        for (final Subtitle subtitle : mSubtitles) {
            if (!subtitle.mIsForcedNarrative) {
                numAvailable++;
            }
        }

        return numAvailable;
    }

    public final void notifyAvailableLanguages(@Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguages,
                                               @Nonnull final ImmutableSet<SubtitleLanguage> forcedNarrativeLanguages) {
        try {
            // The await result is ignored, so after a timeout reporting proceeds anyway; an
            // interrupt restores the thread's interrupt flag and also proceeds.
            mInitializationLatch.await(mInitializationLatchTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            DLog.warnf("Interrupted while waiting for LanguageSupportedListener initialization.");
            Thread.currentThread().interrupt();
        }

        // Read once into a local, so the null check and the call see the same listener even if the
        // field is reassigned meanwhile.
        final LanguageSupportedListener localListener = mLanguageSupportedListener;
        if (localListener != null) {
            localListener.onLanguagesAvailable(subtitleLanguages, forcedNarrativeLanguages);
        }
    }

    /**
     * validation only picks the message and result kind: true gives a failed "No valid subtitles
     * found for title", false a successful "No subtitles found for title"; both paths mark the
     * holder unavailable and cancelled and report empty sets.
     */
    public final ContentPluginActionResult onSubtitlesUnavailable(boolean validation) {
        final String message = String.format("No%s subtitles found for title", validation ? " valid" : "");
        DLog.logf(message);

        mSubtitlePluginResponseHolder.mAvailability = PluginLoadStatus.Availability.UNAVAILABLE;
        mSubtitlePluginResponseHolder.transitionToCancelled(PluginLoadStatus.CancellationReason.CONTENT_UNAVAILABLE);

        notifyAvailableLanguages(NO_SUBTITLES, NO_SUBTITLES);

        return validation ? ContentFetcherPluginActionBase.createFailedResult(message) : ContentFetcherPluginActionBase.createSuccessfulResult(message);
    }
}
