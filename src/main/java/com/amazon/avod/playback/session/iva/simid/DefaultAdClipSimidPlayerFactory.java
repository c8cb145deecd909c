/*
 * Default factory that builds a new AdClipSimidPlayer for every request, passing the creative
 * parameters, ad info, error reporter and pause and play offsets through unchanged.
 */
package com.amazon.avod.playback.session.iva.simid;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.media.ads.internal.AdErrorReporter;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default factory that creates {@link AdClipSimidPlayer} instances.
 */
public class DefaultAdClipSimidPlayerFactory implements AdClipSimidPlayerFactory {

    @Override
    public AdClipSimidPlayer createSimidPlayer(@Nonnull final CreativeInitParams creativeInitParams,
                                               @Nonnull final AdInfo adInfo,
                                               @Nonnull final AdErrorReporter adErrorReporter,
                                               @Nullable final Double requestPauseOffsetInSec,
                                               @Nullable final Double requestPlayOffsetInSec) {
        // No caching or reuse: every call constructs a separate player, and the offsets may stay
        // null.
        return new AdClipSimidPlayer(creativeInitParams, adInfo, adErrorReporter, requestPauseOffsetInSec, requestPlayOffsetInSec);
    }
}
