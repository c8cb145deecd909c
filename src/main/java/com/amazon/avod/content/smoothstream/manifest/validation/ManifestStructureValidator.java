package com.amazon.avod.content.smoothstream.manifest.validation;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Validates a smooth streaming manifest.  A valid manifest must have the following properties:
 * <ul>
 *     <li>There is at least one quality level in each audio and video stream.</li>
 *     <li>There is at least one video stream.</li>
 *     <li>There is at least one audio stream.</li>
 * </ul>
 *
 * If any of these conditions are not met, we fail.
 */
public class ManifestStructureValidator implements ManifestValidator {

    @Nonnull
    @Override
    public Manifest validate(@Nonnull final Manifest manifest) throws ManifestValidationException {
        final List<StreamIndex> streams = manifest.getStreams();
        // An empty stream list is rejected with its own message, before the audio and video checks
        // run.
        if (streams.size() <= 0) {
            throw new ManifestValidationException("There is no stream inside the manifest");
        }

        boolean hasVideo = false;
        boolean hasAudio = false;

        for(StreamIndex stream : streams) {
            // Audio is tested first, so a stream that reports both kinds counts as audio only.
            if (stream.isAudio()) {
                hasAudio = true;
            } else if (stream.isVideo()) {
                hasVideo = true;
            } else {
                // Streams that are neither audio nor video are skipped and never need quality
                // levels.
                continue;
            }

            final QualityLevel[] levels = stream.getSortedQualityLevels(0);
            if (levels == null) {
                throw new ManifestValidationException("stream.getSortedQualityLevels returns null");
            }
            if (levels.length <= 0) {
                throw new ManifestValidationException(String.format(Locale.US, "There is no quality level in stream %s", stream.getIndex()));
            }
        }

        if (!hasAudio) {
            throw new ManifestValidationException("There is no audio stream");
        }
        if (!hasVideo) {
            throw new ManifestValidationException("There is no video stream");
        }
        // The same instance is returned, unchanged.
        return manifest;
    }

}
