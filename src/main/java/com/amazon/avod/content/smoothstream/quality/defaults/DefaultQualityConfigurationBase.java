package com.amazon.avod.content.smoothstream.quality.defaults;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.DefaultContentQualityConfiguration;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

/**
 * Base class for the default quality configuration.  This class simply assigns a default
 * quality level depending on if it's been supplied an audio or video stream-index.
 */
public abstract class DefaultQualityConfigurationBase implements DefaultQualityConfiguration {
    /**
     * Subclasses must also implement DefaultContentQualityConfiguration, or the casts below throw
     * ClassCastException.
     */
    @Override
    public QualityLevel getDefaultQualityLevel(final ContentSessionContext context,
            final StreamIndex streamIndex) {
        // Audio is checked first, so a stream index reporting both audio and video gets the audio
        // default.
        if (streamIndex.isAudio()) {
            // Only the audio lookup takes the stream index; the video lookup depends on the
            // context alone.
            return ((DefaultContentQualityConfiguration) this).getAudioQuality(context, streamIndex);
        } else if (streamIndex.isVideo()) {
            return ((DefaultContentQualityConfiguration) this).getVideoQuality(context);
        }
        // Neither audio nor video: there is no default quality.
        return null;
    }
}
