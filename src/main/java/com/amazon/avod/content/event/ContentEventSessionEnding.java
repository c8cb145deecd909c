package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when a content session is ending.
 */
public class ContentEventSessionEnding extends ContentEventBase {
    public ContentEventSessionEnding(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType type) {
        super(content, type);
    }
}
