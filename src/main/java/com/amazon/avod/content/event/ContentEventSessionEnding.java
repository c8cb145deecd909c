/*
 * Adds nothing to ContentEventBase except its type; unlike the other content events it accepts a
 * null content, so handlers must check for null before using it.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a content session is ending, with no content when it ends before begin() made it.
 */
public class ContentEventSessionEnding extends ContentEventBase {
    public ContentEventSessionEnding(@Nullable final PlayableContent content, @Nonnull final ContentSessionType type) {
        super(content, type);
    }
}
