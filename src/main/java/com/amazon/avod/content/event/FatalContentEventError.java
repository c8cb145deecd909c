package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Event for a fatal content error, along with the context of the session at failure time.
 */
public class FatalContentEventError extends ContentEventErrorBase {
    /**
     * Consumption id of the session that failed.
     */
    @Nonnull
    public final String mConsumptionId;

    /**
     * The effective session type used when the content failure occurred, which may be different
     * than the user-requested session type
     */
    public final ContentSessionType mEffectiveSessionType;

    /**
     * Constructor
     * @param content           - Playable content
     * @param type              - Content session type
     * @param contentException  - The original exception.
     * @param currentUrl        - The URL that was being used when the content failure occurred.
     * @param smoothStreamingUri - The {@link SmoothStreamingURI} when applicable.
     * @param consumptionId     - Consumption id attached to the event
     */
    public FatalContentEventError(@Nonnull final PlayableContent content,
                                  @Nonnull final ContentSessionType type,
                                  @Nonnull final ContentException contentException,
                                  @Nullable final ContentUrl currentUrl,
                                  @Nullable final SmoothStreamingURI smoothStreamingUri,
                                  @Nullable final Map<String,
                                                     List<String>> unformattedHeaders,
                                  @Nullable final String consumptionId,
                                  @Nonnull final ContentSessionType effectiveSessionType) {
        // URL and header map are passed through unchecked; only the exception is enforced by the
        // base.
        super(content, type, contentException, currentUrl, smoothStreamingUri, unformattedHeaders);
        // The consumption id is not null-checked in either constructor.
        mConsumptionId = consumptionId;
        // The effective type is required because isRetriable depends on it.
        mEffectiveSessionType = checkNotNull(effectiveSessionType, "effectiveSessionType");
    }

    /**
     * Constructor
     * @param content           - Playable content
     * @param type              - Content session type
     * @param contentException  - The original exception.
     * @param consumptionId     - Consumption id attached to the event
     */
    public FatalContentEventError(@Nonnull final PlayableContent content,
                                  @Nonnull final ContentSessionType type,
                                  @Nonnull final ContentException contentException,
                                  @Nonnull final String consumptionId,
                                  @Nonnull final ContentSessionType effectiveSessionType) {
        // For failures with no URL, URI or headers; those fields are null on events built here.
        super(content, type, contentException, null, null, null);
        mConsumptionId = consumptionId;
        mEffectiveSessionType = checkNotNull(effectiveSessionType, "effectiveSessionType");
    }

    @Override
    public boolean isRetriable() {
        // Retriable only when the effective type, not the requested one, is CONTENT_CACHE or
        // LIVE_CACHE, compared by identity against those two constants.
        return (mEffectiveSessionType == ContentSessionType.CONTENT_CACHE ||
            mEffectiveSessionType == ContentSessionType.LIVE_CACHE);
    }
}
