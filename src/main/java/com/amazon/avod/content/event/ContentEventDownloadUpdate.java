package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.playback.sampling.SampleType;

import javax.annotation.Nonnull;

/**
 * Event carrying the sample type of a download update.
 */
public class ContentEventDownloadUpdate extends ContentEventBase {

    /**
     * The sample type of this update.
     */
    public final SampleType mSampleType;

    /**
     * Constructor.
     * @param content - Playable content
     * @param type - Content session type
     * @param sampleType - The sample type of this update.
     */
    public ContentEventDownloadUpdate(@Nonnull final PlayableContent content,
                                      @Nonnull final ContentSessionType type,
                                      @Nonnull final SampleType sampleType) {
        // No argument is null-checked; the sample type is stored as passed, and a null content
        // only fails later when base accessors dereference it.
        super(content, type);
        mSampleType = sampleType;
    }
}
