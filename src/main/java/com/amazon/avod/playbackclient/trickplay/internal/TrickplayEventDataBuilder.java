/*
 * Turns a trickplay load response into one comma-separated note for metrics and events. It reads
 * the plugin's load status and optional trickplay index, describes the manifest and the reason
 * behind an errored or cancelled load, and appends the BIF file size in kilobytes when it is
 * known.
 */
package com.amazon.avod.playbackclient.trickplay.internal;

import android.annotation.TargetApi;

import com.amazon.avod.content.image.TrickplayIndex;
import com.amazon.avod.content.image.TrickplayManifest;
import com.amazon.avod.media.download.plugin.PluginLoadStatus;
import com.amazon.avod.playbackclient.trickplay.download.TrickplayLoadingResponse;
import com.amazon.avod.util.DataUnit;
import com.amazon.video.sdk.avod.playbackclient.trickplay.download.TrickplayPlugin;
import com.google.common.base.Optional;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 *  Class for building description string for trickplay metrics and events.
 */
public class TrickplayEventDataBuilder {
    /**
     * Creates a note string containing information about the most recent load event.
     */
    @TargetApi(9)
    public String createNote(@Nonnull final TrickplayLoadingResponse loadingResponse) {
        // The response must be this implementation; any other type throws ClassCastException here.
        final TrickplayPlugin.TrickplayLoadingResponseImpl loadingResponseImpl =
                (TrickplayPlugin.TrickplayLoadingResponseImpl) loadingResponse;
        final PluginLoadStatus loadingStatus = loadingResponseImpl.mLoadingStatus;
        final Optional<TrickplayIndex> trickplayIndex = loadingResponseImpl.mTrickplayIndex;

        final String status;
        if (trickplayIndex.isPresent()) {
            TrickplayManifest trickplayManifest = trickplayIndex.get().getRawManifest();
            if (trickplayManifest.isLive()) {
                status = String.format(Locale.US, "[%sx%s live manifest]",
                        trickplayManifest.getImageWidth(), trickplayManifest.getImageHeight());
            } else {
                // For a VOD manifest with 120 images of 320x180 this yields "[120 320x180 images
                // available]"; live manifests leave out the count.
                status = String.format(Locale.US, "[%s %sx%s images available]",
                        trickplayManifest.getTimecodeToFilepathMap().size(),
                        trickplayManifest.getImageWidth(), trickplayManifest.getImageHeight());
            }
        } else {
            status = "[Not available]";
        }

        final String reason;
        // Only errored and cancelled loads carry a specific reason; every other status gets the
        // placeholder text.
        if (loadingStatus.getStatus() == PluginLoadStatus.Status.ERRORED) {
            reason = String.valueOf(loadingStatus.getErrorType());
        } else if (loadingStatus.getStatus() == PluginLoadStatus.Status.CANCELLED) {
            reason = String.valueOf(loadingStatus.getCancellationReason());
        } else {
            reason = "[No further info]";
        }

        // With no index and an errored load, the note ends in Reason= followed by the error type,
        // then Manifest=[Not available].
        final StringBuilder sb = new StringBuilder(
                String.format(Locale.US, "Availability=%s,Status=%s,Source=%s,Reason=%s,Manifest=%s",
                        loadingStatus.getAvailability(),
                        loadingStatus.getStatus(),
                        loadingStatus.getSource(),
                        reason,
                        status
                )
        );

        long bifFileSize = loadingResponseImpl.mBifFileSize;
        // A value of -1 marks an unknown size, and the BifFileSize field is then left off
        // entirely.
        if (bifFileSize != -1) {
            // The kilobyte value is cast to long, so any fractional part is dropped.
            sb.append(String.format(Locale.US, ",BifFileSize=%s",
                    (long) DataUnit.BYTES.toKiloBytes(bifFileSize)));
        }

        return sb.toString();
    }
}
