package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import javax.annotation.Nonnull;

/**
 * Event indicating that the buffer fullness of a stream has changed.
 */
public class ContentEventBufferFullnessChanged extends ContentEventBase {
    /** The current buffered time in nanoseconds. */
    public final long mBufferFullnessInNanoseconds;

    /**
     * The {@link StreamIndex} for the type of stream whose buffer changed.
     */
    @Nonnull
    public final StreamIndex mStream;

    /**
     * Constructor.
     *
     * @param content {@link PlayableContent} the Title being played.
     * @param type The {@link ContentSessionType} for the associated playback session.
     * @param bufferFullnessInNanoseconds
     *      The current buffered time in nanoseconds.
     * @param stream
     *      The {@link StreamIndex} for the type of stream whose buffer changed.
     */
    public ContentEventBufferFullnessChanged(@Nonnull final PlayableContent content,
                                             @Nonnull final ContentSessionType type,
                                             final long bufferFullnessInNanoseconds,
                                             @Nonnull final StreamIndex stream) {
        // None of the object arguments is null-checked; a null stream is stored as is.
        super(content, type);
        // Stored as given with no range check; the streaming accessor passes its buffer size in
        // nanoseconds straight through.
        mBufferFullnessInNanoseconds = bufferFullnessInNanoseconds;
        mStream = stream;
    }
}
