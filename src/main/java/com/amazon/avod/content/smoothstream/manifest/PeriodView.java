package com.amazon.avod.content.smoothstream.manifest;

import androidx.core.util.Pair;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.smoothstream.dash.DashStreamIndex;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class offers an overall view for all the StreamIndices available in current Manifest for a given Media Type.
 * e.g.: one audio media type can associate with multiple Periods, each Period contains a StreamIndex.
 *
 * Given a virtual segment index, PeriodView provides an API to lookup the corresponding original manifest index and
 * the StreamIndex it is from. Another API, given a start time, return a virtual index.
 *
 * This class hides the complexity that sits across different periods, provide a single source of view for app team.
 */
public class PeriodView {
    /**
     * Periods in ascending order, as added by the Builder. The latest-index and gap-message logic
     * read the first entry as the earliest and the last as the most recent.
     */
    public final List<Period> mPeriods;
    /**
     * Periods in reverse order. By default, we look up lookupIndex from the tail side.
     */
    public final List<Period> mReversedPeriods;
    public final MultiPeriodStreamIndexSynchronizer mSynchronizer;

    /**
     * Virtual index of the most recent segment across all Periods, or -1 when there is no Period.
     */
    public final int mLatestVirtualIndex;

    public PeriodView(
            @Nullable List<Period> periods,
            final MultiPeriodStreamIndexSynchronizer synchronizer) {
        if (periods == null) {
            periods = Collections.emptyList();
        }
        mPeriods = periods;
        // This is Guava's reversed view of mPeriods, not a copy, so the two lists always hold the
        // same Periods.
        mReversedPeriods = Lists.reverse(mPeriods);
        mSynchronizer = synchronizer;
        if (mPeriods.isEmpty()) {
            mLatestVirtualIndex = -1; // -1 means no period exists.
        } else {
            // The last Period's upper virtual endpoint is the newest index, because virtual ranges
            // grow with each Period added.
            mLatestVirtualIndex = mPeriods.get(mPeriods.size() - 1).mVirtualIndexRange.upperEndpoint();
        }
    }

    /**
     * Virtual index of the most recent segment across all Periods, or -1 when there is no Period.
     */
    public int getLatestVirtualIndex() {
        return mLatestVirtualIndex;
    }

    /**
     * Given a segmentIndex, try to look up the StreamIndex + the original manifest index for fetching corresponding
     * segment.
     */
    @SuppressWarnings({"boxing", "unboxing"})
    @Nonnull
    public Pair<Integer, StreamIndex> lookupManifestIndexAndStream(
            final int segmentIndex) {
        // The search runs newest first, so if two virtual ranges overlap, the most recent Period
        // wins.
        for (Period period : mReversedPeriods) {
            if (period.mVirtualIndexRange.contains(segmentIndex)) {
                // The offset is zero or negative, measured back from the Period's last segment.
                // Example: virtual [10,14] and manifest [100,104]; segmentIndex 12 gives offset -2
                // and manifestIndex 102.
                final int offset = segmentIndex - period.mVirtualIndexRange.upperEndpoint();
                final int manifestIndex = period.mIndexRange.upperEndpoint() + offset;
                return new Pair<>(manifestIndex, period.mStreamIndex);
            }
        }

        // Evaluated for diagnostics only; the results are not used.
        for (Period period : mReversedPeriods) {
            period.mStreamIndex.getType();
            period.mVirtualIndexRange.lowerEndpoint();
            period.mVirtualIndexRange.upperEndpoint();
        }

        final String errorMsg = String.format(Locale.US, "Requested streamIndex for virtual segment" +
                "Index: %s not found", segmentIndex);

        throw new IndexOutOfBoundsException(errorMsg);
    }

    /**
     * Given a time, look up the corresponding virtual index after the manifest virtualization.
     * @param segmentTimeInNanos original start time without manifest virtualize.
     * @return lookupIndex lookup result as iteration of virtual index.
     */
    @SuppressWarnings({"boxing", "unboxing"})
    public int lookupVirtualIndex(
            final long segmentTimeInNanos){
        // The search runs newest first. Time ranges are closed-open, so a time equal to one
        // Period's end falls in the next Period, not this one.
        for (Period period : mReversedPeriods) {

            if (period.mTimeRangeInNanos.contains(segmentTimeInNanos)) {
                final Range<Integer> manifestIndexRange = period.mIndexRange;
                final Range<Integer> virtualIndexRange = period.mVirtualIndexRange;
                final int indexInsideThisPeriod = period.mStreamIndex.getChunkIndexFromNanos(segmentTimeInNanos);
                // Maps the chunk index back from the Period's last segment. Example: virtual
                // [10,14], manifest [100,104] and chunk 102 give 14 - (104 - 102) = 12.
                return virtualIndexRange.upperEndpoint() -
                        (manifestIndexRange.upperEndpoint() - indexInsideThisPeriod);
            }
        }

        // Evaluated for diagnostics only; the results are not used.
        for (Period period : mReversedPeriods) {
            period.mStreamIndex.getType();
            period.mTimeRangeInNanos.lowerEndpoint();
            period.mTimeRangeInNanos.upperEndpoint();
        }

        String errorMsg = "";
        String logHead = String.format(Locale.US, "Requested virtual Index for " +
                "segmentTimeInNanos: %s", segmentTimeInNanos);
        if (!mPeriods.isEmpty()) {
            final long timelineStartTimeNanos = mPeriods.get(0).mTimeRangeInNanos.lowerEndpoint();
            // The first entry of the reversed list is the last Period, so this is the end of the
            // whole timeline.
            final long timelineEndTimeNanos = mReversedPeriods.get(0).mTimeRangeInNanos.upperEndpoint();
            String msgFormat = "%s is outside the timeline: %s -> %s ";

            List<Period> sortedASC = mPeriods;
            ListIterator<Period> iterator = sortedASC.listIterator();
            Period resetEndPeriod = null;
            // Walks adjacent Period pairs, earliest first. resetEndPeriod holds the earlier Period
            // of the pair, so a time falling between its end and the next Period's start is
            // reported as a gap.
            while (iterator.hasNext()) {
                Period startPeriod = iterator.next();
                if (resetEndPeriod == null) {
                    resetEndPeriod = startPeriod;
                } else {
                    if (segmentTimeInNanos < startPeriod.mTimeRangeInNanos.lowerEndpoint()
                            && segmentTimeInNanos >= resetEndPeriod.mTimeRangeInNanos.upperEndpoint()) {
                        msgFormat = "%s not found in timeline: %s -> %s gap range: (%s, %s) between " +
                                "periods: (%s, %s)";
                        errorMsg = String.format(Locale.US, msgFormat, logHead, timelineStartTimeNanos,
                                timelineEndTimeNanos, resetEndPeriod.mTimeRangeInNanos.upperEndpoint(),
                                startPeriod.mTimeRangeInNanos.lowerEndpoint(), startPeriod.mId,
                                resetEndPeriod.mId);
                        break;
                    }
                    resetEndPeriod = startPeriod;
                }
            }

            // No gap contained the time, so it lies before the first Period or at/after the last
            // one's end.
            if (errorMsg.isEmpty()) {
                errorMsg = String.format(Locale.US, msgFormat, logHead,
                        timelineStartTimeNanos, timelineEndTimeNanos);
            }
        } else {
            errorMsg = logHead + " Period List is empty!";
        }

        throw new IndexOutOfBoundsException(errorMsg);
    }

    public static final class Builder {
        public int currentVirtualIndex = 0;
        public final List<Period> mPeriods = new LinkedList<>();
        public final PeriodView mPreviousPeriodView;
        public final MultiPeriodStreamIndexSynchronizer mPreviousSynchronizer;
        public final boolean mIsPeriodViewDebugLogsEnabled;
        public final boolean mManifestFragmentContiguityValidationEnabled;

        /**
         * previousPeriodView must be non-null; its synchronizer is reused. Periods whose id also
         * appears in that view keep the same virtual indices across manifest refreshes.
         */
        public Builder(
                @Nonnull final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig,
                @Nonnull final PeriodView previousPeriodView) {
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPreviousPeriodView = previousPeriodView;
            mPreviousSynchronizer = previousPeriodView.mSynchronizer;
            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig
                    .mIsPeriodViewDebugLogsEnabled.getValue();
            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig
                    .mManifestFragmentContiguityValidationEnabled.getValue();
        }

        /**
         * With no previous view, virtual indices start at 0 and a fresh synchronizer is used.
         */
        public Builder() {
            final RefreshableManifestValidator.RefreshableManifestValidatorConfig refreshableManifestValidatorConfig =
                    RefreshableManifestValidator.RefreshableManifestValidatorConfig.InstanceHolder.INSTANCE;
            Preconditions.checkNotNull(refreshableManifestValidatorConfig, "refreshableManifestValidatorConfig");
            mPreviousPeriodView = null;
            mPreviousSynchronizer = new MultiPeriodStreamIndexSynchronizer();
            mIsPeriodViewDebugLogsEnabled = refreshableManifestValidatorConfig
                    .mIsPeriodViewDebugLogsEnabled.getValue();
            mManifestFragmentContiguityValidationEnabled = refreshableManifestValidatorConfig
                    .mManifestFragmentContiguityValidationEnabled.getValue();
        }

        /**
         * Periods must be added in ascending time order; PeriodView relies on that order. If
         * endIndex is less than startIndex, Range.closed throws IllegalArgumentException.
         */
        @SuppressWarnings("deprecation")
        public Builder
        withPeriod(@Nonnull final String periodId,
                   final int startIndex, final int endIndex,
                   @Nonnull final StreamIndex streamIndex) throws ContentException {
            Preconditions.checkNotNull(periodId, "periodId");
            Preconditions.checkNotNull(streamIndex, "streamIndex");
            final int streamNativeIndex = streamIndex.getIndex();
            final Range<Integer> originalPeriodRangeInManifest = Range.closed(startIndex, endIndex);
            // The closed range [startIndex, endIndex] holds newPeriodRangeLength + 1 segments.
            final int newPeriodRangeLength = endIndex - startIndex;
            Pair<Range<Integer>, Range<Integer>> pair = null;
            if (mPreviousPeriodView != null) {
                // Find the same period in the previous view, starting from the most recent one.
                for (Period period : mPreviousPeriodView.mReversedPeriods) {
                    if (period.mId.equals(periodId)) {
                        pair = new Pair<>(period.mIndexRange, period.mVirtualIndexRange);
                        break;
                    }
                }
                if (pair != null) {
                    final Range<Integer> originalRange = Preconditions.checkNotNull(pair.first, "first");
                    final Range<Integer> virtualRange = Preconditions.checkNotNull(pair.second, "second");
                    // The same Period seen before is re-anchored so its segments keep their
                    // earlier virtual indices. Example: old manifest [100,104] at virtual [10,14];
                    // new manifest [102,108] gives offset 2, so virtual starts at 12.
                    final int offset = originalPeriodRangeInManifest.lowerEndpoint() - originalRange.lowerEndpoint();
                    currentVirtualIndex = virtualRange.lowerEndpoint() + offset;

                    // If manifest fragment contiguity validation is enabled and if the indices are not connected,
                    // throw an exception.
                    if (mManifestFragmentContiguityValidationEnabled && !originalRange.isConnected(originalPeriodRangeInManifest)) {
                        throw new ContentException(
                                ContentException.ContentError.MALFORMED_MANIFEST,
                                String.format(
                                        Locale.US,
                                        "Manifest indices are not connected: [%d,%d] and [%d,%d]",
                                        originalRange.lowerEndpoint(), originalRange.upperEndpoint(),
                                        originalPeriodRangeInManifest.lowerEndpoint(), originalPeriodRangeInManifest.upperEndpoint()
                                ),
                                null,
                                null
                        );
                    }
                }
            }

            // Java evaluates arguments left to right, so the lower endpoint is the old value and
            // the upper is old + length. Example: 12 and length 6 give [12,18].
            final Range<Integer> virtualIndexRange = Range.closed(currentVirtualIndex,
                    currentVirtualIndex += newPeriodRangeLength);
            // The next Period starts one past this upper endpoint, so adjacent virtual ranges
            // never share an index. Example: 19 after [12,18].
            currentVirtualIndex++; // +1 extra steps for next Period if existing.
            // Only DashStreamIndex is supported; any other StreamIndex throws ClassCastException.
            final DashStreamIndex dashStreamIndex = (DashStreamIndex) streamIndex;
            final long startTimeInNanos = dashStreamIndex.getChunkTimeInNanos(startIndex);
            // The end time is one past the last chunk: its start plus its duration. This matches
            // the closed-open time range below.
            final long endTimeInNanos = dashStreamIndex.getChunkTimeInNanos(endIndex)
                    + dashStreamIndex.getChunkDurationInNanos(endIndex);

            // The debug log is written only for Periods matched in the previous view.
            if(pair != null && mIsPeriodViewDebugLogsEnabled) {
                DLog.logf("PeriodView Stream: %d :%-10s PeriodId: %-15s Virtual: %-15s Manifest: %-15s" +
                                " TimelineRange: %d ~ %d", streamNativeIndex, dashStreamIndex.mType, periodId,
                        virtualIndexRange, originalPeriodRangeInManifest, startTimeInNanos, endTimeInNanos);
            }

            // Nanos are truncated to millis before the encode-time lookup.
            final long encodeTimeInMillis = dashStreamIndex.
                    getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(startTimeInNanos));
            final long encodeEndInMillis = dashStreamIndex.
                    getEncodeTimeMillis(TimeUnit.NANOSECONDS.toMillis(endTimeInNanos));
            mPeriods.add(new Period(periodId, streamIndex, originalPeriodRangeInManifest, virtualIndexRange,
                    Range.closedOpen(startTimeInNanos, endTimeInNanos),
                    Range.closed(encodeTimeInMillis, encodeEndInMillis)));
            return this;
        }
    }

    /**
     * A single period of a stream with its StreamIndex and its manifest, virtual, time and encode time ranges.
     */
    public static class Period {

        /**
         * Identifier of this {@link Period}.
         */
        @Nonnull
        public final String mId;

        /**
         * All the original metadata of this {@link Period}.
         */
        @Nonnull
        public final StreamIndex mStreamIndex;

        /**
         * The index range in the original manifest.
         */
        @Nonnull
        public final Range<Integer> mIndexRange;

        /**
         * Virtual segment index range for this {@link Period} across all Periods.
         */
        @Nonnull
        public final Range<Integer> mVirtualIndexRange;

        /**
         * Time range in nanos extracted from this {@link Period}
         */
        @Nonnull
        public final Range<Long> mTimeRangeInNanos;

        /**
         * The encode time range in millis.
         */
        @Nonnull
        public final Range<Long> mEncodeTimeRangeInMillis;

        /**
         * Every argument is required; a null throws NullPointerException.
         */
        public Period(
                @Nonnull final String id,
                @Nonnull final StreamIndex streamIndex,
                @Nonnull final Range<Integer> indexRange,
                @Nonnull final Range<Integer> virtualIndexRange,
                @Nonnull final Range<Long> timeRangeInNanos,
                @Nonnull final Range<Long> encodeTimeRangeInMillis
        ) {
            mId = Preconditions.checkNotNull(id, "id");
            mStreamIndex = Preconditions.checkNotNull(streamIndex, "streamIndex");
            mIndexRange = Preconditions.checkNotNull(indexRange, "indexRange");
            mVirtualIndexRange = Preconditions.checkNotNull(virtualIndexRange, "virtualIndexRange");
            mTimeRangeInNanos = Preconditions.checkNotNull(timeRangeInNanos, "timeRangeInNanos");
            mEncodeTimeRangeInMillis = Preconditions.checkNotNull(encodeTimeRangeInMillis, "encodeTimeRangeInMillis");
        }
    }
}
