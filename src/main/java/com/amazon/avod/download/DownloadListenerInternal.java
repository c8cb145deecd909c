package com.amazon.avod.download;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * Receives the data a downloadable reports so that it can be written to storage.
 */
public interface DownloadListenerInternal<E extends Downloadable> {

    /*
     *  Data which is only needed on initial download
     */

    /**
     * Write file size to storage for status reporting and space checking.
     */
    void updateFileSize(final E downloadable, final long size);

    /**
     * Write the audio track metadata of the downloadable to storage.
     */
    void updateAudioTrackMetadataList(final E downloadable, final ImmutableList<AudioTrackMetadata> audioTrackMetadataList);

    /*
     *  Status data
     */

    /**
     * Write download percentage to storage for display purposes.
     */
    void updateProgress(final E downloadable, final SampleType sampleType, final ContentSession contentSession,
                        final long completed, final long total);

    /**
     * Write current state to storage for download engine bookkeeping
     */
    void updateState(final E downloadable, final Downloadable.DownloadableState state, final Optional<MediaErrorCode> error);

    /**
     * Write the DRM asset identifier of the downloadable to storage.
     */
    void updateDrmAssetId(final E downloadable, final String drmAssetId);

    /**
     * Write deletion progress to storage as an int, unlike the long completed and total counts
     * used for download progress.
     */
    void updateDeletionProgress(final E downloadable, final int progress);

    /**
     * Called when a job for the downloadable starts.
     */
    void onJobStarted(final E downloadable);
}
