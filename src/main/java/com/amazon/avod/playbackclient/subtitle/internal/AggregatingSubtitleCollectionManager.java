package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * {@link SubtitleCollectionManager} which extends {@link SingleSubtitleCollectionManager} and keeps,
 * per language, a time-ordered queue of {@link SubtitleFragment}s instead of a single collection.
 */
public class AggregatingSubtitleCollectionManager extends SingleSubtitleCollectionManager {
    /**
     * Keyed by the language code string, unlike the superclass maps keyed by SubtitleLanguage.
     * Each queue holds fragments with strictly increasing start times, because updateSubtitles
     * appends only a fragment that starts after the current tail and otherwise replaces the whole
     * queue.
     */
    public final Map<String, LinkedList<SubtitleFragment>> mSubtitleFragmentDataByLanguage;

    /**
     * Cache of the fragment from the last successful lookup and the language it was requested for,
     * so repeated requests inside one fragment skip the queue scan.
     */
    public SubtitleFragment mLastRequestedFragment;
    public String mLastRequestedLanguage;
    public final SubtitleConfig mSubtitleConfig;

    public AggregatingSubtitleCollectionManager() {
        super();
        mLastRequestedFragment = null;
        mLastRequestedLanguage = null;
        mSubtitleFragmentDataByLanguage = new HashMap<>();
        // The config singleton is captured once here; the region/style switch is still read on
        // every lookup.
        mSubtitleConfig = SubtitleConfig.SingletonHolder.sInstance;
    }

    @Override
    public void clear() {
        super.clear();
        // The cached fragment is reset too, so it cannot be served after its queue is gone.
        mSubtitleFragmentDataByLanguage.clear();
        mLastRequestedFragment = null;
        mLastRequestedLanguage = null;
    }

    /**
     * Gets the collection of subtitles if any is available for the given points in time.
     *
     * @param collection the {@link SubtitleCollection} to be searched
     * @param presentationTime the time in playback where one is searching for subtitles in this
     * collection.
     * @return a collection of subtitles. If no subtitle is found, this collection is empty.
     */
    public final CompositeSubtitleElement getCompSubtitleElementFromCollection(
            final SubtitleCollection collection, final long presentationTime) {
        final ImmutableList<SubtitleTextElement> subtitleTextElements =
                collection.subtitleSearch(presentationTime);

        if (subtitleTextElements.isEmpty()) {
            return CompositeSubtitleElement.NO_CAPTION;
        }

        // Region and style come from the first element only and apply to the whole combined text.
        final SubtitleTextElement subtitleTextElement = subtitleTextElements.iterator().next();
        // Any text that is present for the same time-frame is appended together.
        final String subtitleText = concatenateSubtitles(subtitleTextElements);

        // With region/style parsing off, the element has no region or style, so its layout falls
        // back to the defaults.
        return mSubtitleConfig.mShouldParseRegionStyle.getValue() ? new CompositeSubtitleElement(
                subtitleText, collection.getRegionForElement(subtitleTextElement),
                collection.getStyleForElement(subtitleTextElement),
                subtitleTextElements, mSubtitleConfig,
                false) : new CompositeSubtitleElement(subtitleText, null /* Region */,
                        null /* Style */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompositeSubtitleElement getForcedNarratives(String languageCode, long presentationTime) {
        // This manager never returns forced narratives; its updateSubtitles puts every collection
        // into the fragment queues whatever its forced flag.
        return CompositeSubtitleElement.NO_CAPTION;
    }

    /**
     * Gets the collection of subtitles for the requested language for the specific point in time.
     * The search first checks the last requested fragment, and otherwise looks up the queued
     * {@link SubtitleFragment}s for this language.
     *
     * @param language the language for which the subtitles should be retrieved. If null
     *                 {@link CompositeSubtitleElement#NO_CAPTION} is returned.
     * @param presentationTime the time specifying when the subtitle should be active.
     *
     * @return collection of subtitles. Returns {@link CompositeSubtitleElement#NO_CAPTION} if no
     * captions could be found for this time in the specified language.
     */
    @Override
    public CompositeSubtitleElement getSubtitles(final SubtitleLanguage language,
            final long presentationTime) {
        if (language == null) {
            return CompositeSubtitleElement.NO_CAPTION;
        }
        final String languageCode = language.mLanguageCode;

        // Only the cached fragment is reset here; mLastRequestedLanguage keeps its old value.
        if (!mSubtitleFragmentDataByLanguage.containsKey(languageCode)) {
            // If the language is not found in the list, return since there was no entry for it.
            mLastRequestedFragment = null;
            return CompositeSubtitleElement.NO_CAPTION;
        }

        // Check if the language is the same as in the last request and the last fragment covers
        // this point in time, if so search that fragment again.
        if (mLastRequestedLanguage != null && mLastRequestedLanguage.equals(languageCode)) {
            // Fast path: no queue scan and no trimming while the cached fragment still covers the
            // time.
            if ((mLastRequestedFragment != null
                     && mLastRequestedFragment.isFragmentAt(presentationTime))) {
                return getCompSubtitleElementFromCollection(
                        mLastRequestedFragment.mSubtitleCollection, presentationTime);
            }
        }

        // Recorded before the search, so a failed search still leaves this as the last language,
        // with the cached fragment cleared.
        mLastRequestedLanguage = languageCode;

        // Check if the language is present, and if so return the correct SubtitleCollection for the
        // specific point in time. If the specific time was not found (e.g. if the target time is
        // before the time for any of the collections), then the optional is set to (Absent) to
        // mimic the HashMap behavior, where a missing entry returns null.
        //
        // If the time is found in the queue, the head of the queue is set to the matching entry and
        // all entries before this time is removed.
        Optional<SubtitleFragment> subtitleFragment;
        if (!mSubtitleFragmentDataByLanguage.containsKey(languageCode)) {
            subtitleFragment = Optional.absent();
        } else {
            final LinkedList<SubtitleFragment> subtitleFragmentCollectionList =
                    mSubtitleFragmentDataByLanguage.get(languageCode);

            if (subtitleFragmentCollectionList == null
                    || subtitleFragmentCollectionList.isEmpty()) {
                subtitleFragment = Optional.absent();
            } else {
                int index = -1;
                int position = 0;
                Iterator<SubtitleFragment> itr = subtitleFragmentCollectionList.iterator();
                // Linear scan from the head; the first fragment covering the time wins.
                while (itr.hasNext()) {
                    if (itr.next().isFragmentAt(presentationTime)) {
                        index = position;
                        break;
                    }
                    position++;
                }

                // index refers to the index in the queue for which the time exists, or -1 if it
                // was never found.
                if (index < 0) {
                    subtitleFragment = Optional.absent();
                } else {
                    // Adjust the queue as all entries before the current head of the queue is not
                    // needed anymore.
                    for (int i = 0; i < index; i++) {
                        subtitleFragmentCollectionList.poll();
                    }
                    // After trimming, the matching fragment is the head, so peek returns it.
                    subtitleFragment = Optional.<SubtitleFragment>fromNullable(
                            subtitleFragmentCollectionList.peek());
                }
            }
        }

        if (!subtitleFragment.isPresent()) {
            mLastRequestedFragment = null;
            return CompositeSubtitleElement.NO_CAPTION;
        }
        mLastRequestedFragment = subtitleFragment.get();

        // For the specific point in time the retrieved subtitle collection should return the subtitles.
        return getCompSubtitleElementFromCollection(mLastRequestedFragment.mSubtitleCollection,
                presentationTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSubtitles(final SubtitleLanguage language,
            final SubtitleCollection subtitleCollection,
            final Optional<Long> startTime, final Optional<Long> endTime) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTime, "startTime");
        Preconditions.checkNotNull(endTime, "endTime");

        // A fragment needs both bounds. If either is absent, the collection is dropped and nothing
        // is stored.
        if (!startTime.isPresent() || !endTime.isPresent()) {
            return;
        }

        final String languageCode = language.mLanguageCode;
        final SubtitleFragment subtitleFragment = new SubtitleFragment(subtitleCollection,
                startTime.get(), endTime.get());

        // Add the subtitleFragment for this language to the list of subtitle fragments for the
        // given language. If the language had not been added yet, then create a new list and put
        // it to the map, otherwise append to the list of subtitle collections.
        Preconditions.checkNotNull(languageCode, "languageCode");
        Preconditions.checkNotNull(subtitleFragment, "incomingSubtitleFragmentCollection");

        if (!mSubtitleFragmentDataByLanguage.containsKey(languageCode)) {
            final LinkedList<SubtitleFragment> subtitleFragmentCollectionList =
                    new LinkedList<>();
            subtitleFragmentCollectionList.add(subtitleFragment);
            mSubtitleFragmentDataByLanguage.put(languageCode, subtitleFragmentCollectionList);
        } else {
            // Since the list of languages contains the requested language check if the section is
            // empty or if this collection does not start after the last one. If so, remove all
            // entries and just add this one.
            final LinkedList<SubtitleFragment> subtitleFragmentCollectionList =
                    mSubtitleFragmentDataByLanguage.get(languageCode);
            if (subtitleFragmentCollectionList != null) {
                final int listSize = subtitleFragmentCollectionList.size();
                // Only the tail is compared. An equal or earlier start discards every queued
                // fragment: a queue with starts 0 and 60000 that receives one starting at 30000
                // ends up holding just the new fragment.
                if (listSize == 0
                        || subtitleFragment.mStartTimeInclusive
                                <= subtitleFragmentCollectionList.get(listSize - 1).mStartTimeInclusive) {
                    // Assuming sequential additions in time, a new entry with a
                    // startTimeInclusive that is not after the previous one must imply a replacing entry.
                    subtitleFragmentCollectionList.clear();
                    subtitleFragmentCollectionList.add(subtitleFragment);
                } else {
                    //If both the above conditions don't satisfy, just add to list
                    subtitleFragmentCollectionList.add(subtitleFragment);
                }
            }
        }
    }
}
