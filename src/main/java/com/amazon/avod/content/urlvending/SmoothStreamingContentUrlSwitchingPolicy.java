package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Switching policy that uses thresholds to determine when to switch.
 */
public class SmoothStreamingContentUrlSwitchingPolicy implements ContentUrlSwitchingPolicy {
    /**
     * Number of errors before switching to a new CDN url
     */
    public final int mMaxErrorsForSingleResource;

    /**
     * Max number of CDN switches per window before we no longer consider switching CDNs
     */
    public final int mMaxNumberOfCDNSwitchesPerWindow;

    /**
     * Max number of errors recorded for each ContentError type in our map before we consider switching CDNs
     */
    public final ImmutableMap<ContentError, Integer> mMaxErrorsInWindowByErrorCode;

    /**
     * The time window for which we count CDN errors and monitor thresholds
     */
    public final TimeSpan mErrorCountWindowLength;

    /**
     * The time window for which we count CDN switches and monitor thresholds
     */
    public final TimeSpan mCDNSwitchCountWindowLength;

    /**
     * Stores a window map of various ContentError types and a tracker which is used to count how many of each ContentError type exist
     */
    public final Map<ContentError, SlidingWindowEventTracker> mErrorCodeWindowMap =
            new HashMap<>();

    /**
     * Stores a window to track the number of times we switched CDNs
     */
    public SlidingWindowEventTracker mCDNSwitchWindow;

    /**
     * @param maxErrorsForSingleResource Max number of errors for consecutive retries to the same ContentUrl before consider switching CDN
     * @param maxErrorsInWindowByErrorCode ImmutableMap of max number of occurrences in a window, of various ContentError types before consider switching CDN
     * @param errorCountWindowLength Trailing time window during which to count ContentErrors in maxErrosInWindowByErrorCode in order to determine whether to switch CDN
     * @param maxNumberOfCDNSwitchesPerWindow Max number of times switch CDN is permitted before locking out the CDN switch ability
     * @param cdnSwitchCountWindowLength Trailing time window during which to count the number of CDN switches before determining whether we lock out the ability to switch
     */
    public SmoothStreamingContentUrlSwitchingPolicy(final int maxErrorsForSingleResource, final ImmutableMap<ContentError,Integer> maxErrorsInWindowByErrorCode,
                                                    final TimeSpan errorCountWindowLength, final int maxNumberOfCDNSwitchesPerWindow, final TimeSpan cdnSwitchCountWindowLength) {
        // Zero is rejected as well. The value is used as a modulus in
        // shouldSwitchContentUrlOnFailure, where zero would throw.
        Preconditions.checkArgument(maxErrorsForSingleResource > 0, "The max number of retries for the resource cannot be negative");
        mMaxErrorsForSingleResource = maxErrorsForSingleResource;
        Preconditions.checkArgument(maxNumberOfCDNSwitchesPerWindow > 0, "The max number of retries before disabling CDN switch should be greater than 0");
        mMaxNumberOfCDNSwitchesPerWindow = maxNumberOfCDNSwitchesPerWindow;

        Preconditions.checkNotNull(maxErrorsInWindowByErrorCode, "Cannot have a null map of ContentErrors to threshold values");
        for(int errorsInWindow: maxErrorsInWindowByErrorCode.values()) {
            // Every per-error threshold must be at least 1.
            Preconditions.checkArgument(errorsInWindow > 0, "The max number of retries for threshold of errors cannot be negative");
        }
        mMaxErrorsInWindowByErrorCode = maxErrorsInWindowByErrorCode;
        mErrorCountWindowLength = errorCountWindowLength;
        mCDNSwitchCountWindowLength = cdnSwitchCountWindowLength;
    }

    /**
     * The new URL starts with zero error counts. The switch window is kept, so the cap on switches
     * spans all CDNs.
     */
    @Override
    public void onSwitchContentUrl() {
        /**
         * Resetting map when switching CDN. mCDNSwitchWindow is not reset.
         */
        mErrorCodeWindowMap.clear();
    }

    @Override
    public boolean shouldSwitchContentUrlOnFailure(final int retryCount, @Nonnull final ContentException failureCause) {
        boolean shouldSwitch = false;
        final TimeSpan now = TimeSpan.now();

        // Lazily create the CDN switch window
        if(mCDNSwitchWindow == null) {
            // Created on the first failure. Its threshold is the maximum number of switches per
            // window.
            mCDNSwitchWindow = new SlidingWindowEventTracker(mCDNSwitchCountWindowLength, mMaxNumberOfCDNSwitchesPerWindow);
        }

        //If we've exceeded our CDN switch count threshold, we quit and don't consider switching CDNs
        if(!mCDNSwitchWindow.isEventCountGreaterThanOrEqualToThreshold()) {
            // Count errors of this type within the window
            final ContentError contentError = failureCause.getErrorCode();

            // Error types absent from the threshold map never trip the window check. Only the
            // retry count applies to them.
            if(mMaxErrorsInWindowByErrorCode.containsKey(contentError)) {
                SlidingWindowEventTracker tempTracker = mErrorCodeWindowMap.get(contentError);

                if(tempTracker == null) {
                    tempTracker = new SlidingWindowEventTracker(mErrorCountWindowLength, mMaxErrorsInWindowByErrorCode.get(contentError));
                    mErrorCodeWindowMap.put(contentError, tempTracker);
                }

                // Recording before purging makes the current error part of the count.
                tempTracker.recordEvent(now);
                tempTracker.purgeRecordsOutsideWindow();

                // A switch needs strictly more events than the threshold. With a threshold of 3,
                // the fourth error inside the window triggers it.
                if(tempTracker.mEventTimeStamps.size() > tempTracker.mWindowThreshold) {
                    shouldSwitch = true;
                }
            }

            // With mMaxErrorsForSingleResource 3, retry counts 3, 6 and 9 switch. Retry count 0
            // never does.
            if (!shouldSwitch && retryCount != 0 &&
                retryCount % mMaxErrorsForSingleResource == 0) {
                shouldSwitch = true;
            }
        }

        // Record our attempted switch
        if(shouldSwitch)
        {
            //Always record an event to the CDN switch tracking window when switching
            mCDNSwitchWindow.recordEvent(now);
        }

        // Once the switch window holds mMaxNumberOfCDNSwitchesPerWindow events, this returns false
        // until old switches leave the window.
        return shouldSwitch;
    }
}
