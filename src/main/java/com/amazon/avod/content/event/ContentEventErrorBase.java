package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for context + error events.
 */
public abstract class ContentEventErrorBase extends ContentEventBase {
    /**
     * Captures the exact content exception which caused this event.
     */
    @Nonnull
    public final ContentException mContentException;

    /**
     * The URL that was being used when the content failure occurred.
     */
    @Nullable
    public final ContentUrl mCurrentUrl;

    /**
     * The {@link SmoothStreamingURI} when applicable.
     */
    @Nullable
    public final SmoothStreamingURI mSmoothStreamingUri;

    /**
     * Unformatted headers.
     */
    @Nullable
    public final Map<String, List<String>> mUnformattedHeaders;

    /**
     * Convenience accessor to get the Content Error Code, extracted from the ContentException.
     */
    @Nonnull
    public ContentException.ContentError getErrorCode() {
        // Delegates to the stored exception, which the constructor guarantees is non-null.
        return mContentException.getErrorCode();
    }

    /**
     * Determine if the event is retriable.
     */
    public abstract boolean isRetriable();

    /**
     * Constructor
     *
     * @param content          - Playable content
     * @param type             - Content session type
     * @param contentException - The original exception.
     * @param currentUrl       - The URL that was being used when the content failure occurred.
     */
    public ContentEventErrorBase(@Nonnull final PlayableContent content,
                                 @Nonnull final ContentSessionType type,
                                 @Nonnull final ContentException contentException,
                                 @Nullable final ContentUrl currentUrl,
                                 @Nullable final SmoothStreamingURI smoothStreamingUri,
                                 @Nullable final Map<String,
                                         List<String>> unformattedHeaders) {
        super(content, type);
        // Only the exception is enforced; a null one throws NullPointerException before the
        // optional fields are set.
        mContentException = Objects.requireNonNull(contentException);
        mCurrentUrl = currentUrl;
        mSmoothStreamingUri = smoothStreamingUri;
        // URL, URI and header map may each be null; the map is stored by reference, so later
        // changes by the caller show through.
        mUnformattedHeaders = unformattedHeaders;
    }

    public ContentException getContentException() {
        return mContentException;
    }

    public ContentUrl getCurrentUrl() {
        return mCurrentUrl;
    }

    public SmoothStreamingURI getSmoothStreamingUri() {
        return mSmoothStreamingUri;
    }

    public Map<String, List<String>> getUnformattedHeaders() {
        return mUnformattedHeaders;
    }
}
