package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Event reporting the frames per second.
 */
public class ContentFpsEvent extends ContentEventBase {
    /**
     * Public and final; getFramesPerSecond returns the same value.
     */
    public final double mFramesPerSecond;

    public ContentFpsEvent(@Nonnull final PlayableContent content,
                           @Nonnull final ContentSessionType type,
                           final double framesPerSecond) {
        super(content, type);
        // Stored as given; NaN, infinity or negative values are not rejected.
        mFramesPerSecond = framesPerSecond;
    }

    /**
     * Gets the frames per second value in this event instance
     */
    public double getFramesPerSecond() {
        return mFramesPerSecond;
    }
}
