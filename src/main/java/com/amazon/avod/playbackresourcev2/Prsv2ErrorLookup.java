package com.amazon.avod.playbackresourcev2;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.error.Prsv2ErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import java.util.Map;

/**
 * A converter class that converts error from the PRSV2 service {@link Prsv2ErrorCode} into a {@link ContentException.ContentError}
 */
public class Prsv2ErrorLookup {
    /**
     * Immutable, so any put on it throws. Several service codes collapse to SERVICE_ERROR, which
     * means the mapping cannot be reversed.
     */
    public static final Map<Prsv2ErrorCode, ContentException.ContentError> PRSV2_ERROR_CODE;
    static {
        // ImmutableMap.Builder throws on a duplicate key at build(), so each code may appear only
        // once.
        final Map<Prsv2ErrorCode, ContentException.ContentError> builder = new ImmutableMap.Builder()
                .put(Prsv2ErrorCode.Denied, ContentException.ContentError.SERVICE_ERROR)
                .put(Prsv2ErrorCode.ConcurrencyLimitBreached, ContentException.ContentError.NO_AVAILABLE_ONLINE_STREAMS)
                .put(Prsv2ErrorCode.Fault, ContentException.ContentError.SERVICE_ERROR)
                .put(Prsv2ErrorCode.Timeout, ContentException.ContentError.SERVICE_ERROR)
                .put(Prsv2ErrorCode.Invalid, ContentException.ContentError.SERVICE_ERROR)
                .put(Prsv2ErrorCode.PlaybackEnvelopeExpired, ContentException.ContentError.EXPIRED_PLAYBACK_ENVELOPE)
                .put(Prsv2ErrorCode.PlaybackEnvelopeInvalid, ContentException.ContentError.INVALID_PLAYBACK_ENVELOPE)
                .build();

        PRSV2_ERROR_CODE = builder;
    }

    /**
     * Convert the {@link com.amazon.avod.media.error.Prsv2ErrorCode} error code to the {@link ContentException.ContentError} error code.
     * @param errorCode The {@link com.amazon.avod.media.error.Prsv2ErrorCode} error code.
     * @return The {@link ContentException.ContentError} error code.
     */
    public static ContentException.ContentError fromPrsv2ErrorCode(@Nonnull final Prsv2ErrorCode errorCode) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        // Returns null for any code with no entry in the map.
        return PRSV2_ERROR_CODE.get(errorCode);
    }
}
