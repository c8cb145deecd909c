package com.amazon.avod.qos.listeners.fragmentreporter;

import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

/**
 * Report video fragment only once it has been consumed by the player, using the statistics recorded when it was
 * downloaded. Fragments are held back after download until the matching video fragment is consumed.
 */
public class SubmittedToRendererVideoFragmentReporter extends FragmentReporterBase {

    /** Fragments that have been downloaded but not yet consumed, keyed by chunk index. */
    public final Map<Integer, ContentEventFragmentDownloaded> downloadedFragments = new HashMap<>();

    public SubmittedToRendererVideoFragmentReporter(final SmoothStreamingReporter smoothStreamingReporter) {
        super(smoothStreamingReporter);
    }

    @Override
    public void onFragmentConsumed(final ContentEventFragmentConsumed consumedFragment) {
        Preconditions.checkNotNull(consumedFragment, "consumedFragment");
        // Only video fragments are matched, and consumed fragments that are not video are ignored.
        if (consumedFragment.mURI.isVideo()) {
            final int chunkIndex = consumedFragment.mURI.getChunkIndex();
            // Removing the entry means each download is reported at most once. A second
            // consumption of the same index finds nothing and only logs a warning.
            final ContentEventFragmentDownloaded downloadedFragment = downloadedFragments.remove(chunkIndex);
            if (downloadedFragment != null) {
                reportFragment(downloadedFragment);
            } else {
                DLog.warnf("Consumed fragment index %s which is not in downloaded indices", chunkIndex);
            }
        }
    }

    @Override
    public void onFragmentDownloaded(final ContentEventFragmentDownloaded fragment) {
        Preconditions.checkNotNull(fragment, "fragment");
        // A later download with the same chunk index replaces the earlier entry, so only the
        // latest one is reported. Entries stay until their index is consumed.
        downloadedFragments.put(fragment.mFragmentInformationHolder.getChunkIndex(), fragment);
    }
}
