/*
 * Supplies starting quality levels from the session context. There is a general lookup that takes
 * a stream index, plus typed audio and video variants.
 */
package com.amazon.avod.content.smoothstream.quality.defaults;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;

/**
 * The quality a session starts a stream with, before any bandwidth is known.
 */
public interface DefaultQualityConfiguration {
    /**
     * @return the default quality of the audio or video stream, or null for other streams
     */
    QualityLevel getDefaultQualityLevel(ContentSessionContext context, StreamIndex streamIndex);

    /**
     * Returns the typed audio level; the audio stream index is passed explicitly alongside the
     * context.
     */
    AudioQualityLevel getAudioQuality(ContentSessionContext sessionContext, StreamIndex audioStreamIndex);

    /**
     * Unlike the audio variant, no stream index is passed, so the only per-call input is the
     * session context.
     */
    VideoQualityLevel getVideoQuality(ContentSessionContext sessionContext);
}
