package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Event signalling that a fragment is being or has been consumed.
 */
public class ContentEventFragmentConsumed extends ContentEventBase {
    /**
     * Fragment details to be captured.
     */
    @Nonnull
    public final SmoothStreamingURI mURI;

    /**
     * Constructor.
     * @param content - Playable content
     * @param type - Content session type
     * @param uri - fragment details
     */
    public ContentEventFragmentConsumed(@Nonnull final PlayableContent content,
                                        @Nonnull final ContentSessionType type,
                                        @Nonnull final SmoothStreamingURI uri) {
        super(content, type);
        // Rejects a null URI with NullPointerException after the base constructor has run; content
        // and type are not checked.
        checkNotNull(uri, "uri");
        mURI = uri;
    }
}
