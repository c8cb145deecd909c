/*
 * Adds nothing to ContentEventBase; its type alone tells handlers the content is fully downloaded,
 * and both arguments are marked non-null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when all the content of a session has been downloaded.
 */
public class ContentEventDownloaded extends ContentEventBase {
    public ContentEventDownloaded(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType type) {
        super(content, type);
    }
}
