package com.amazon.avod.playbackclient.subtitle.internal;

import com.amazon.avod.core.subtitle.SubtitleFormat;
import com.amazon.avod.core.subtitle.SubtitleShowBackgroundStatus;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A collection class for all the subtitle data, including the text, style, and region data.
 */
public class SubtitleCollection {
    /**
     * Must stay sorted by time, since subtitleSearch binary-searches it with a time key. Never
     * null, as the constructor checks.
     */
    @Nonnull
    public final ImmutableList<SubtitleTextElement> mSubtitleList;

    /**
     * Neither map is null-checked here, yet the region and style lookups call containsKey on them,
     * so both must be non-null before those lookups run.
     */
    public final Map<String, SubtitleStyleElement> mStyleMap;

    public final Map<String, SubtitleRegionElement> mRegionMap;

    /**
     * Fallback key used when an element's own region id is not present in mRegionMap.
     */
    public final String mDefaultRegion;

    public final String mDefaultStyle;

    public final boolean mIsForced;

    /**
     * Constructor for class.
     *
     * @param subtitleEvents
     *          List of parsed subtitle events.
     * @param styles
     *          List of parsed styles.
     * @param regions
     *          List of parsed regions.
     * @param defaultRegion
     *          This is the default region for the subtitles.
     * @param defaultStyle
     *          This is the default style for the subtitles.
     * @param isForced
     *          Flag that indicates if the subtitles are Forced or not.
     */
    public SubtitleCollection(@Nonnull final ImmutableList<SubtitleTextElement> subtitleEvents,
                                  final Map<String, SubtitleStyleElement> styles,
                                  final Map<String, SubtitleRegionElement> regions,
                                  final String defaultRegion,
                                  final String defaultStyle,
                                  final boolean isForced,
                                  @Nonnull String backgroundScheme,
                                  @Nonnull String backgroundValue,
                                  @Nonnull SubtitleShowBackgroundStatus backgroundStatus) {
        mSubtitleList = Preconditions.checkNotNull(subtitleEvents);
        mStyleMap = styles;
        mRegionMap = regions;
        mDefaultRegion = defaultRegion;
        mDefaultStyle = defaultStyle;
        mIsForced = isForced;
        Preconditions.checkNotNull(backgroundStatus, "BackgroundStatus");
    }

    /**
     * Figures out the subtitle region that contains the given element.
     *
     * @param element
     *          A subtitle element.
     * @return A subtitle region element.
     */
    public SubtitleRegionElement getRegionForElement(@Nonnull final SubtitleTextElement element) {
        Preconditions.checkNotNull(element, "element");
        // An element without a region gives a null key, which goes through the same containsKey
        // test as any other id.
        String regionKey = (element.mRegionElement == null ? null : element.mRegionElement.getId());

        // Any id missing from the map, null included, falls back to the default region. The result
        // is null when the default region is missing too.
        if (!mRegionMap.containsKey(regionKey)) {
            regionKey = mDefaultRegion;
        }
        return mRegionMap.get(regionKey);
    }

    /**
     * Figures out the subtitle style that applies to the given element.
     *
     * @param element
     *          A subtitle element.
     * @return A subtitle style element.
     */
    public SubtitleStyleElement getStyleForElement(@Nonnull final SubtitleTextElement element) {
        Preconditions.checkNotNull(element, "element");
        /*
         * DFXP requires a different style method. The style element will not be associated
         * with the text element, only through the region element.
         */
        String styleKey = null;
        // For DFXP the style id comes from the region: the element's own region, or the default
        // region if that id is unknown.
        if (element.mFormat == SubtitleFormat.DFXP) {
            final String regionKey = (element.mRegionElement == null ? null : element.mRegionElement.getId());
            final SubtitleRegionElement regionElement =
                    (mRegionMap.containsKey(regionKey)) ? mRegionMap.get(regionKey) : mRegionMap.get(mDefaultRegion);

            // With no region at all, styleKey stays null and the default style is picked below.
            if (regionElement != null) {
                styleKey = regionElement.getStyleId();
            }
        } else {
            /*
             * Other formats have a direct relationship between text element and style element.
             */
            styleKey = (element.mStyleElement == null ? null : element.mStyleElement.getId());
        }

        // Same fallback as for regions: an unknown or null style id uses mDefaultStyle, and null
        // is returned if that is missing as well.
        if (!mStyleMap.containsKey(styleKey)) {
            styleKey = mDefaultStyle;
        }

        return mStyleMap.get(styleKey);
    }

    /**
     * Verifies if the given time is within the range of a given element.
     *
     * @param index
     *          The index of the element in the subtitle list.
     * @param targetTime
     *          The target time.
     * @return Whether or not the timestamp is contained in the timeSpan.
     */
    public final boolean isContainedInTimeSpan(final int index, final long targetTime) {
        boolean match = false;
        // An out-of-range index gives false instead of throwing, and the search loops rely on this
        // to stop at either end of the list. Both bounds are inclusive, so an entry from 1000 to
        // 2000 contains 2000.
        if (index >= 0 && index < mSubtitleList.size()) {
            final SubtitleTextElement element = mSubtitleList.get(index);
            match = (targetTime >= element.mBeginTimeMillis) && (targetTime <= element.mEndTimeMillis);
        }
        return match;
    }

    /**
     * An empty collection is rejected by SubtitleDataProvider with EmptySubtitleException.
     */
    public boolean isEmpty() {
        return mSubtitleList.isEmpty();
    }

    /**
     * Performs a search for the subtitle(s) that are displayed at a given moment in time.
     *
     * @param targetTime
     *          The target time.
     * @return A list of subtitle elements.
     */
    public ImmutableList<SubtitleTextElement> subtitleSearch(final long targetTime) {
        // Requires the elements to compare against a long time and the list to be ordered by that
        // time. A hit can land on any entry covering the time, not necessarily the first one, so
        // the loops below walk in both directions.
        final int matchingIndex = Collections.binarySearch(mSubtitleList, targetTime);

        // A negative result means no entry covers the target time.
        if (matchingIndex < 0) {
            return ImmutableList.of();

        } else {
            final ImmutableList<SubtitleTextElement> subList = mSubtitleList;

            if (matchingIndex < 0 || matchingIndex > subList.size()) {
                return ImmutableList.of();
            }

            // Both cursors start one step away from the hit, which is already known to match.
            int startIndex = matchingIndex - 1;
            int endIndex = matchingIndex + 1;

            /*
             * Walk backwards through the list until the timespan of a new entry no longer contains the timestamp.
             * This will find the beginning of the list with the target timestamp. This check will always include
             * the initially matched entry.
             */
            while (isContainedInTimeSpan(startIndex, targetTime) && startIndex >= 0) {
                startIndex--;
            }

            // Offset increase as the backwards search should be exclusive.
            startIndex++;

            /*
             * Walk forward in the list until the timespan of a new entry no longer contains the timestamp.
             * This will find the end of the list with the target timestamp.
             */
            while (isContainedInTimeSpan(endIndex, targetTime) && endIndex < mSubtitleList.size()) {
                // Each walk stops at the first neighbour that doesn't contain the time, so only
                // the contiguous run of entries around the hit is returned.
                endIndex++;
            }

            // endIndex is exclusive. Example: entries 0-1000, 500-2000 and 1500-3000, target 800,
            // hit at index 1. The backward walk passes index 0 and stops at -1, so start becomes
            // 0. The forward walk stops at index 2, which doesn't cover 800. subList(0, 2) returns
            // entries 0 and 1.
            return subList.subList(startIndex, endIndex);
        }
    }
}
