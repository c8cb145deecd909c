package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicQosMetrics;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

/**
 * Base class for reporting individual {@link ContentEventFragmentDownloaded} fragments.
 */
public abstract class FragmentReporterBase {

    /** Concrete {@link SmoothStreamingReporter} that actually does the fragment reporting. */
    public final SmoothStreamingReporter mSmoothStreamingReporter;

    /**
     * Constructs a new {@link FragmentReporterBase}.
     * 
     * @param smoothStreamingReporter Reporter that does the fragment reporting.
     */
    public FragmentReporterBase(final SmoothStreamingReporter smoothStreamingReporter) {
        mSmoothStreamingReporter = smoothStreamingReporter;
    }

    /**
     * A callback for when the content player consumes (plays out on the screen) segment.
     * 
     * @param consumedFragment The fragment that has been consumed by the player.
     */
    public abstract void onFragmentConsumed(final ContentEventFragmentConsumed consumedFragment);

    /**
     * A callback for when the content pipeline downloads a fragment.
     * 
     * @param fragment The downloaded fragment.
     */
    public abstract void onFragmentDownloaded(final ContentEventFragmentDownloaded fragment);

    /**
     * Called when we want to report fragment.
     * 
     * @param fragment Fragment to report.
     */
    public void reportFragment(final ContentEventFragmentDownloaded fragment) {
        final FragmentInformationHolder fragmentInformation = fragment.mFragmentInformationHolder;
        // Both values go from bits to kilobits and are then narrowed to int by the cast.
        final int fragmentBandwidthKiloBits = (int)DataUnit.BITS.toKiloBits(fragment.mDownloadStatistics.mBandwidthBps);
        final int fragmentBitrateKiloBits = (int)DataUnit.BITS.toKiloBits(fragmentInformation.getBitrate());

        // A fresh metrics object for each fragment is filled from this fragment's heuristics
        // before it is turned into JSON.
        final HeuristicQosMetrics metrics = new HeuristicQosMetrics();
        metrics.initialize(fragment.mHeuristics);

        // Download time goes from nanoseconds to milliseconds with truncation, so 1,999,999 ns
        // becomes 1 ms. The event's epoch time in nanoseconds is wrapped in a TimeSpan.
        mSmoothStreamingReporter.reportFragment(
                fragmentInformation.getChunkIndex(),
                fragmentBandwidthKiloBits,
                fragmentBitrateKiloBits,
                fragment.mDownloadStatistics.mBytesProcessed,
                TimeUnit.NANOSECONDS.toMillis(fragment.mDownloadStatistics.mTotalTimeInNanoseconds),
                new TimeSpan(fragment.getEpochTimeInNanos()),
                metrics.toJsonString());
    }

}
