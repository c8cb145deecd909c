package com.amazon.avod.content;

import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;

/**
 * Callbacks a content session makes about downloads, errors and its own end.
 */
public interface ContentSessionEventListener {

    void onFatalError(@Nonnull final ContentException exception);

    void onDownloadStart(long offsetMillis);

    void onDownloadComplete();

    /**
     * The flag carries the new eligibility state, not a change delta.
     */
    void onAuxiliaryDownloadEligibilityStateChanged(boolean eligibleForAuxiliaryDownloads);

    /**
     * Describes an individual content fragment after it has been downloaded.
     *
     * @param sampleFormat The format of the sample
     * @param writeCount The number of bytes downloaded
     * @param durationMillis the duration in which the content was downloaded
     */
    void onContentFragmentDownloaded(@Nonnull final SampleType sampleFormat,
            long writeCount, long durationMillis);

    void onContentMetadataAcquired(final String metadataUrl);

    void onSessionEnding();
}
