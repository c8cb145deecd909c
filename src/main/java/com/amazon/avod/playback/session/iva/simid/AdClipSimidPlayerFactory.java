package com.amazon.avod.playback.session.iva.simid;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.media.ads.internal.AdErrorReporter;
import com.amazon.avod.playback.session.iva.simid.message.CreativeInitParams;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for creating SIMID players.
 */
public interface AdClipSimidPlayerFactory {


    /**
     * @param creativeInitParams      Parameters used to initialize the creative.
     * @param adInfo                  The AdInfo representing the associated creative clip.
     * @param adErrorReporter         Used to report errors observed for the creative.
     * @param requestPauseOffsetInSec Offset related to the creative's requestPause command.
     * @param requestPlayOffsetInSec  Offset related to the creative's requestPlay command.
     * @return The instantiated SIMID player.
     */
    AdClipSimidPlayer createSimidPlayer(@Nonnull CreativeInitParams creativeInitParams,
                                        @Nonnull final AdInfo adInfo,
                                        @Nonnull final AdErrorReporter adErrorReporter,
                                        @Nullable final Double requestPauseOffsetInSec,
                                        @Nullable final Double requestPlayOffsetInSec);
}
