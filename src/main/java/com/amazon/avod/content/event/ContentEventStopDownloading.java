/*
 * Adds nothing to ContentEventBase; handlers tell it apart by its type, and both the content and
 * the session type are marked non-null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when a session has stopped downloading content.
 */
public class ContentEventStopDownloading extends ContentEventBase {
    public ContentEventStopDownloading(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType type) {
        super(content, type);
    }
}
