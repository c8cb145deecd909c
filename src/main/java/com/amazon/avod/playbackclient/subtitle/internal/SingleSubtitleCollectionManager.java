package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of {@link SubtitleCollectionManager}, which is capable of maintaining
 * multiple language subtitles, and hence is able to support fast switching of the subtitle
 * language. This implementation assumes that all of the requested languages for a single title
 * will match the complete length of the asset.
 *
 * Subtitle searches return the subtitles for a single language if present or an empty collection
 * if it is not.
 */
public class SingleSubtitleCollectionManager implements SubtitleCollectionManager {
    /**
     * One builder is reused by every concatenation instead of one per call; its length is reset
     * before each use.
     */
    public final StringBuilder mSubtitleBuilder;
    public final Map<SubtitleLanguage, SubtitleCollection> mSubtitleDataByLanguage;
    public final Map<SubtitleLanguage, SubtitleCollection> mNarrativeDataByLanguage;

    public SingleSubtitleCollectionManager() {
        mSubtitleBuilder = new StringBuilder();
        mSubtitleDataByLanguage = new HashMap<>();
        mNarrativeDataByLanguage = new HashMap<>();
    }

    @Override
    public void clear() {
        mSubtitleDataByLanguage.clear();
        mNarrativeDataByLanguage.clear();
        mSubtitleBuilder.setLength(0); // Clear out the subtitle builder for future usages
    }

    /**
     * Joins the text of the given elements, one element per line.
     *
     * @param subtitleTextElements in the order in which they should be concatenated together
     * @return the text
     */
    public String concatenateSubtitles(final ImmutableList<SubtitleTextElement> subtitleTextElements) {
        // Returns early without touching the builder.
        if (subtitleTextElements.isEmpty()) {
            return "";
        }

        mSubtitleBuilder.setLength(0); // Clear out the subtitle builder for new usage
        for (final SubtitleTextElement subtitleTextElement : subtitleTextElements) {
            // Each element is followed by the platform line separator, and trim() then removes the
            // last one. For example, "Hi" and "there" give "Hi\nthere" where the separator is
            // "\n". trim() also strips leading whitespace of the first text and trailing
            // whitespace of the last.
            mSubtitleBuilder.append(subtitleTextElement.mSubtitleText)
                    .append(System.getProperty("line.separator"));
        }
        return mSubtitleBuilder.toString().trim();
    }

    /**
     * Retrieves the collection of subtitles or ambient narrative for the requested set of subtitles
     * for the target {@link SubtitleLanguage}.
     *
     * @param captionDataByLanguage the data from which ambient narrative and subtitles are
     *                              retrieved. It can be from the forced narrative or the normal
     *                              subtitle.
     * @param captionLanguage the target caption
     * @param presentationTime the target time being searched
     * @param requestedAmbientNarratives if true requests the ambient narrative, otherwise the
     *                                   subtitle.
     * @return the subtitle or ambient narrative, where if not found an empty string or collection is
     *         returned
     */
    public final CompositeSubtitleElement getCaptions(
            final Map<SubtitleLanguage, SubtitleCollection> captionDataByLanguage,
            final SubtitleLanguage captionLanguage, final long presentationTime,
            final boolean requestedAmbientNarratives) {
        // A missing key and a key mapped to null both yield NO_CAPTION. A null language ends here
        // too, since updateSubtitles never stores a null key.
        if (!captionDataByLanguage.containsKey(captionLanguage)) {
            return CompositeSubtitleElement.NO_CAPTION;
        }
        final SubtitleCollection collection = captionDataByLanguage.get(captionLanguage);

        if (collection == null) {
            return CompositeSubtitleElement.NO_CAPTION;
        }

        final ImmutableList<SubtitleTextElement> subtitleTextElements =
                collection.subtitleSearch(presentationTime);

        if (subtitleTextElements.isEmpty()) {
            return CompositeSubtitleElement.NO_CAPTION;
        }

        // Region and style come from the first element only and apply to the whole combined text.
        final SubtitleTextElement subtitleTextElement = subtitleTextElements.iterator().next();
        // Any text that is present for the same time-frame is appended together.
        final String subtitleText = concatenateSubtitles(subtitleTextElements);

        // requestedAmbientNarratives becomes the element's isForced flag.
        return new CompositeSubtitleElement(subtitleText,
                collection.getRegionForElement(subtitleTextElement),
                collection.getStyleForElement(subtitleTextElement), subtitleTextElements,
                SubtitleConfig.SingletonHolder.sInstance, requestedAmbientNarratives);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public CompositeSubtitleElement getForcedNarratives(final String languageCode,
            final long presentationTime) {
        SubtitleLanguage captionLanguage = null;
        // Matches on the code string only. If several languages share a code, HashMap iteration
        // order decides which one is used.
        for (final SubtitleLanguage language : mNarrativeDataByLanguage.keySet()) {
            if (language.mLanguageCode.equals(languageCode)) {
                captionLanguage = language;
                break;
            }
        }
        if (captionLanguage == null) {
            return CompositeSubtitleElement.NO_CAPTION;
        }
        return getCaptions(mNarrativeDataByLanguage, captionLanguage, presentationTime, true);
    }

    @Override
    public CompositeSubtitleElement getSubtitles(final SubtitleLanguage subtitleLanguage,
            final long presentationTime) {
        return getCaptions(mSubtitleDataByLanguage, subtitleLanguage, presentationTime, false);
    }

    @Override
    public void updateSubtitles(final SubtitleLanguage language,
            final SubtitleCollection subtitleCollection,
            final Optional<Long> startTime, final Optional<Long> endTime) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");

        // startTime and endTime are only null-checked here; a later collection for the same
        // language replaces the earlier one.
        if (subtitleCollection.mIsForced) {
            // Forced narratives are kept apart from the regular subtitles.
            mNarrativeDataByLanguage.put(language, subtitleCollection);
        } else {
            mSubtitleDataByLanguage.put(language, subtitleCollection);
        }
    }

}
