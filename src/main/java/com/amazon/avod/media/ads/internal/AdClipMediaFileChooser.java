/*
 * Decides whether an ad media file is playable by running a chain of checks in a fixed order: MIME
 * type, then bitrate presence, then the SSAI DASH shortcut, then width, height and bitrate ranges
 * from AdQualityConfig. Each check can return early, so the order decides which files skip the
 * later range tests. The SSAI flag is read from the AdsConfig singleton once, in the constructor.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.media.MimeTypes;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.Range;

/** Decides whether ad {@link MediaFile}s are playable. */
@SuppressWarnings("PMD.BooleanIsFieldName")
public class AdClipMediaFileChooser {

    public final DownloadService mDownloadService;
    public final AdQualityConfig mAdQualityConfig;
    public final boolean mIsSsaiEnabled;

    /**
     * Constructor taking the {@link DownloadService} and {@link AdQualityConfig} to use.
     */
    public AdClipMediaFileChooser(
        final DownloadService downloadService,
        final AdQualityConfig adQualityConfig) {
        // Captured once here, so a config change after construction does not affect this chooser.
        this.mIsSsaiEnabled = AdsConfig.getInstance().isSSAIEnabled();
        this.mDownloadService = downloadService;
        this.mAdQualityConfig = adQualityConfig;
    }

    /**
     * Returns whether the given {@link MediaFile} is playable.
     */
    public boolean isPlayable(final MediaFile mediaFile) {
        // Images are accepted before the bitrate check, so an image file with no bitrate still
        // passes.
        if (MimeTypes.isImageType(mediaFile.mInnerMediaFile.mMimeType)) {
            return true;
        }
        // Any non-image without a bitrate is rejected here, including a DASH manifest under SSAI.
        if (mediaFile.mInnerMediaFile.mBitrate == null) {
            return false;
        }
        // Under SSAI a DASH manifest bypasses the resolution and bitrate ranges entirely.
        if (mIsSsaiEnabled && "application/dash+xml".equals(mediaFile.mInnerMediaFile.mMimeType)) {
            return true;
        }
        // Partially verifies ad MediaFiles based on video attributes present in the VAST.
        if (!MimeTypes.isVideoType(mediaFile.mInnerMediaFile.mMimeType)) {
            return false;
        }
        // Guava closed ranges include both ends; for example, bounds of 320 and 1920 accept widths
        // of exactly 320 and 1920. A lower bound above the upper one makes Range.closed throw
        // IllegalArgumentException.
        final Range<Integer> playableHorizontalResolutions = Range.closed(
                mAdQualityConfig.getMinimumPlayableHorizontalResolution(),
                mAdQualityConfig.getMaximumPlayableHorizontalResolution());
        final Range<Integer> playableVerticalResolutions = Range.closed(
                mAdQualityConfig.getMinimumPlayableVerticalResolution(),
                mAdQualityConfig.getMaximumPlayableVerticalResolution());
        final Range<Integer> playableBitrates = Range.closed(
                mAdQualityConfig.getLowestPlayableBitrate(),
                mAdQualityConfig.getHighestPlayableBitrate());

        // The file's bitrate is converted from kilobits to bits before the range check, so the
        // config bounds are compared in bits.
        return playableHorizontalResolutions.contains(mediaFile.getWidth())
                && playableVerticalResolutions.contains(mediaFile.getHeight())
                && playableBitrates.contains((int) DataUnit.KILOBITS.toBits(mediaFile.mInnerMediaFile.mBitrate.intValue()));
    }
}
