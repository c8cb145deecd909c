package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.playback.PlaybackSessionProtocol;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Defines a {@link ContentEventBase} relevant to an imminent playback session.
 */
public class ContentEventSessionStarting extends ContentEventBase {
    /**
     * Context of the session this event belongs to.
     */
    @Nonnull
    public final ContentSessionContext mContext;

    /**
     * {@link PlaybackSessionProtocol} for this playback session.
     */
    @Nonnull
    public final PlaybackSessionProtocol mProtocol;

    /**
     * The initial {@link ContentUrl} for this playback session.
     */
    @Nonnull
    public final ContentUrl mInitialUrl;

    /**
     * Constructor
     * <p>
     * Constructs an instance of {@link ContentEventBase} for this playback session.
     *
     * @param context
     *      {@link ContentSessionContext} that defines the session type, the content,
     *      and other parameters for this playback session.
     */
    public ContentEventSessionStarting(@Nonnull final ContentSessionContext context,
                                       @Nonnull final PlaybackSessionProtocol protocol,
                                       @Nonnull final ContentUrl initialUrl) {
        // Reads content and session type from the context, so a null context throws
        // NullPointerException here, before the other checks.
        super(context.mContent, context.mSessionType);
        mContext = context;
        // Protocol and initial URL are required; requireNonNull throws NullPointerException with
        // no message.
        mProtocol = Objects.requireNonNull(protocol);
        mInitialUrl = Objects.requireNonNull(initialUrl);
    }
}
