/*
 * Reports each video fragment as soon as the content pipeline signals its download, passing it
 * straight to the base class's reportFragment. Consumption events are ignored, so nothing is kept
 * between calls.
 */
package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;

/**
 * Report video fragment as "downloaded", as soon as the content pipeline has downloaded it.
 */
public class DownloadedVideoFragmentReporter extends FragmentReporterBase {
    public DownloadedVideoFragmentReporter(final SmoothStreamingReporter smoothStreamingReporter) {
        super(smoothStreamingReporter);
    }

    @Override
    public void onFragmentDownloaded(final ContentEventFragmentDownloaded fragment) {
        // No fragment is held back, so each download event leads to one reportFragment call.
        reportFragment(fragment);
    }

    @Override
    public void onFragmentConsumed(final ContentEventFragmentConsumed consumedFragment) {
        // no-op
    }
}
