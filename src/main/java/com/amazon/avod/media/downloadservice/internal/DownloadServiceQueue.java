package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The DownloadServiceQueue manages the DownloadRequests waiting to be downloaded
 * by the download service and finds the next request to download.
 *
 * <p>DownloadRequests are stored based on the tier of their enqueue priorities.
 */
public class DownloadServiceQueue {

    /**
     * Keyed by the tier of each request's enqueue priority. Access is guarded by synchronizing on
     * this multimap itself.
     */
    public final ListMultimap<PriorityTier, DownloadRequest> mQueuedRequests;
    public final Comparator<DownloadRequest> mRequestComparator;
    public final long mVODThresholdPrimaryBufferLengthInNanoseconds;
    public final float mLivePrimaryBufferFillRatioBeforeSecondaryDownloads;
    public final DownloadServiceStatisticsTracker mDownloadServiceStatsTracker;

    public boolean mRestrictBackgroundDownloads;
    public volatile boolean mEnableSecondaryDownloads;

    /**
     * Create a new DownloadServiceQueue.
     */
    public DownloadServiceQueue(final TimeSpan vodThresholdPrimaryBufferLength,
            final float livePrimaryBufferFillRatioBeforeSecondaryDownloads,
            final DownloadServiceStatisticsTracker downloadServiceStatsTracker) {
        // Sizing hints only: about 5 tiers, with about 10 requests each. The multimap grows beyond
        // these.
        mQueuedRequests = ArrayListMultimap.create(5, 10);
        // Orders by current priority, ascending, so Collections.min picks the lowest priority
        // value, which is the most preferred.
        mRequestComparator = new Comparator<DownloadRequest>() {
            public int compare(final DownloadRequest o1, final DownloadRequest o2) {
                return o1.getPriority().compareTo(o2.getPriority());
            }
        };
        // While this stays false, dequeue takes the minimum across all tiers and skips the
        // buffer-based rules.
        mRestrictBackgroundDownloads = false;
        mEnableSecondaryDownloads = true;
        mVODThresholdPrimaryBufferLengthInNanoseconds = vodThresholdPrimaryBufferLength.mTimeNanoSeconds;
        mLivePrimaryBufferFillRatioBeforeSecondaryDownloads = livePrimaryBufferFillRatioBeforeSecondaryDownloads;
        mDownloadServiceStatsTracker = downloadServiceStatsTracker;
    }

    /**
     * Dequeue a DownloadRequest from the queue which can be downloaded.
     */
    public DownloadRequest dequeue() {
        synchronized (mQueuedRequests) {
            // Returns null on an empty queue. Restricted mode can also return null from a
            // non-empty queue when nothing is eligible.
            if (mQueuedRequests.isEmpty()) {
                return null;
            }

            DownloadRequest request;

            if (mRestrictBackgroundDownloads) {
                request = findNextRestrictedRequest();
            } else {
                request = Collections.min(mQueuedRequests.values(), mRequestComparator);
            }

            if (request != null) {
                // This check uses the tier of the current priority, which may differ from the
                // enqueue tier used as the storage key.
                final PriorityTier internalPriority = request.getPriority().mTier;
                if (internalPriority == PriorityTier.AUXILIARY
                        || internalPriority == PriorityTier.AUXILIARY_REQUIRED) {
                    // Auxiliary requests result in blocking the queue, so we log every time a
                    // new request of this priority begins
                    DLog.logf("Dequeue of auxiliary DownloadRequest. Priority: %s Queue Size: %d"
                            + " Primary Available Duration: %d ns Current Bitrate: %d bps Url: %s",
                            request.getPriority(), mQueuedRequests.size(),
                            mDownloadServiceStatsTracker.mCurrentPrimaryContentBufferLengthInNanoseconds,
                            mDownloadServiceStatsTracker.mCurrentBandwidthStatistics.getAverage(),
                            request.getUrl());
                }

                // Removes under the enqueue-priority tier, the key the request was stored under.
                // Using the current priority's tier could miss it when the two differ.
                mQueuedRequests.remove(request.getEnqueuePriority().mTier, request);
            }
            return request;
        }
    }

    /**
     * Finds the next highest priority restricted request which can be downloaded.
     */
    public final DownloadRequest findNextRestrictedRequest() {
        // The only tier allowed in the first, budget-limited pass when secondary downloads are
        // disabled.
        final PriorityTier maxAllowedEnqueuedPriority = PriorityTier.AUXILIARY_REQUIRED;

        synchronized (mQueuedRequests) {
            final long playableDurationInNanoseconds = mDownloadServiceStatsTracker.mCurrentPrimaryContentBufferLengthInNanoseconds;
            final long maxPrimaryDurationInNanoseconds = mDownloadServiceStatsTracker.mMaxPrimaryContentBufferLengthInNanoseconds;

            /*
             * The minimum playable duration is the amount of buffered primary content we must exceed in order
             * to start downloading non-primary frags. If the max primary buffer duration is unknown, the default
             * VOD buffer length duration is used. Otherwise it is a fraction of the max primary buffer duration,
             * capped at the VOD buffer length duration.
             */
            final long minimumPlayableDurationInNanoseconds;
            // Example: a 30 s maximum primary buffer with ratio 0.8 gives 24 s, capped at a 20 s
            // VOD threshold to 20 s. With 25 s buffered, the budget is 5 s.
            if (maxPrimaryDurationInNanoseconds == DownloadServiceStatisticsTracker.NO_DURATION) {
                minimumPlayableDurationInNanoseconds = mVODThresholdPrimaryBufferLengthInNanoseconds;
            } else {
                minimumPlayableDurationInNanoseconds =
                    Math.min((long) (maxPrimaryDurationInNanoseconds * mLivePrimaryBufferFillRatioBeforeSecondaryDownloads),
                            mVODThresholdPrimaryBufferLengthInNanoseconds);
            }
            // Clamped at 0 when buffered content is below the minimum. A zero budget makes
            // highestPriorityDownloadableRequest return null, so only primary and secondary
            // requests can then be picked.
            final long effectiveDurationInNanoseconds = Math.max(playableDurationInNanoseconds - minimumPlayableDurationInNanoseconds, 0);

            final DownloadRequest nextRequest;
            // With secondary downloads enabled, auxiliary and auxiliary-required requests share
            // the budgeted pass. Otherwise only auxiliary-required requests are considered.
            if (mEnableSecondaryDownloads) {
                nextRequest = highestPriorityDownloadableRequest(effectiveDurationInNanoseconds, PriorityTier.AUXILIARY, maxAllowedEnqueuedPriority);
            } else {
                nextRequest = highestPriorityDownloadableRequest(effectiveDurationInNanoseconds, maxAllowedEnqueuedPriority);
            }
            if (nextRequest != null) {
                return nextRequest;
            }

            // We ignore the effectiveDurationInNanoseconds since it's imperative to download remaining primary frags
            final List<DownloadRequest> remainingPrimaryList = mQueuedRequests.get(PriorityTier.PRIMARY);
            // Primary requests, then secondary ones, are taken regardless of budget, but only
            // after the budgeted pass found nothing.
            if (!remainingPrimaryList.isEmpty()) {
                return Collections.min(remainingPrimaryList, mRequestComparator);
            }

            // We ignore the effectiveDurationInNanoseconds since it's imperative to download remaining secondary frags
            final List<DownloadRequest> remainingSecondaryList = mQueuedRequests.get(PriorityTier.SECONDARY);
            if (!remainingSecondaryList.isEmpty()) {
                return Collections.min(remainingSecondaryList, mRequestComparator);
            }

            // Background requests come last. They are taken only within budget and only while
            // secondary downloads are enabled; otherwise the result is null.
            if (mEnableSecondaryDownloads) {
                return highestPriorityDownloadableRequest(effectiveDurationInNanoseconds, PriorityTier.BACKGROUND);
            }

            return null;
        }
    }

    /**
     * Find the highest priority DownloadRequest that can be downloaded. Preference
     * is given to the lowest priority value.
     *
     * @param maxDownloadDuration The maximum length of time for downloads we care about, used for large requests
     * @param priorityTiers The tiers of requests that are eligible for downloading
     */
    public final DownloadRequest highestPriorityDownloadableRequest(final long maxDownloadDuration, final PriorityTier... priorityTiers) {
        // Copies out of the multimap views, so sorting does not reorder the stored lists.
        final List<DownloadRequest> downloadableRequests = new ArrayList<DownloadRequest>();
        for (final PriorityTier priorityTier : priorityTiers) {
            downloadableRequests.addAll(mQueuedRequests.get(priorityTier));
        }

        // Returns null when the given tiers hold no requests, the budget is zero or negative, or
        // no estimate fits the budget.
        if (!downloadableRequests.isEmpty() && maxDownloadDuration > 0) {
            Collections.sort(downloadableRequests, mRequestComparator);

            for (final DownloadRequest downloadableRequest : downloadableRequests) {
                synchronized (mQueuedRequests) {
                    // Strict comparison. With no positive bandwidth sample the estimate is
                    // Long.MAX_VALUE, so nothing qualifies.
                    if (maxDownloadDuration > mDownloadServiceStatsTracker.estimateDownloadTimeInNanos(downloadableRequest.getPriority().getApprxSizeBytes())) {
                        return downloadableRequest;
                    }
                }
            }
        }
        return null;
    }
}
