package com.amazon.avod.media.error;

/**
 * Service errors are all errors that may occur as a result of a problem in one of the services
 * we use to stream and download content.  Service issues can include responses not in the expected format,
 * HTTP error codes, or invalid rights for the content we are trying to playback.
 *  
 * Explicit ErrorCode numbering is required.
 */
public enum ServiceErrorCode implements MediaErrorCode {
    
    /**
     * Service errors.
     *
     * <b>Cause:</b>  Most commonly this service error is thrown when a service response
     * cannot be interpreted or did not contain enough information to stream whatever
     * content was requested.
     */
    SERVICE_ERROR(0x00),
    
    /**
     * It was not possible to construct a URL object based on the response of a service call.
     * 
     * <b>Cause:</b>  May be one of..
     * 
     * <ul>
     * <li>Web service returned a URL that was unparsable (Extremely Unlikely)</li>
     * <li>Web service returned a URL that represents a stream that no longer exists on the Akamai CDN (Extremely Unlikely)</li>
     * </ul>
     */
    URL_ERROR(0x00),

    /**
     * One or more rights to the requested content not owned.
     */
    DOWNLOAD_NOT_OWNED(0x00),

    /**
     * The rights to the requested content has been rented but expired.
     */
    DOWNLOAD_NOT_OWNED_RENTAL(0xffb),

    /**
     * The rights to the requested content has been purchased but now are invalid.
     */
    DOWNLOAD_NOT_OWNED_PURCHASE(0xffc),

    /**
     * Some other Non TVOD type not owned.  Prime, subsc etc.
     */
    DOWNLOAD_NOT_OWNED_NON_TVOD(0xffa),

    /**
     * There were no DRM rights available for download.
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS(0x00),

    /**
     * There were no DRM rights available for a Rental/TVOD offering. -- 7212
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL(0x1c2c),
    
    /**
     * There were no DRM rights available for a Prime offering. -- 7224
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME(0x1c38),
    
    /**
     * There were no DRM rights available for a Purchase offering. -- 7213
     */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE(0x1c2d),
    
    /**
     * There were no DRM rights available for a Subscription offering. -- 7214
     */
    
    NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION(0x1c2e),
    
    /**
     * The user has no permission to playback a title.  Usually caused by NOT owning rights.
     */
    NO_AVAILABLE_ONLINE_STREAMS(0x00),
    
    /**
     * Device limit reached.
     */
    DEVICE_LIMIT_REACHED(0x00),
    
    /**
     * The geo IP returned from the PRS call is invalid.
     *
     * <b>4602:</b> In this case the client is on a Service Provider that doesn't have Areas of Interest in it,
     * which means the geo IP entry is specified as the default IP address used when there's a mapping failure.
     */
    INVALID_GEO_IP(0x11fa),

    /**
     * In some cases, a MediaClient may need to respond to temporary custom service failures.
     */
    TEMPORARILY_UNAVAILABLE(0x00),

    /**
     * The client was offline for too long and its concurrency token is invalid.
     */
    CONCURRENCY_OFFLINE_ERROR(0x00),

    /**
     * An exception occurred while trying to query for an HTTP Proxy when using the system VideoView.
     */
    HTTP_PROXY_ERROR(0x00),

    /**
     * Game blackout.  A sub-code of 7036.
     */
    GAME_BLACKOUT(0x00),

    //
    // Lower tier error codes
    //

    /**
     * Lower tier concurrency limit reached. This error can be returned if a user goes over
     * the concurrent streaming limit.
     */
    LOWER_TIER_CONCURRENCY_LIMIT(0x1b7c),

    /**
     * User has hit their device limit and is attempting to play back on a device they have not yet registered.
     */
    LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED(0x1b7f),

    //
    // Playback Envelope error codes
    //

    /**
     * PlaybackEnvelope was required but not present
     */
    MISSING_PLAYBACK_ENVELOPE(0x00),

    /**
     * PlaybackEnvelope was present but expired
     */
    EXPIRED_PLAYBACK_ENVELOPE(0x00),

    /**
     * PlaybackEnvelope was invalid
     */
    INVALID_PLAYBACK_ENVELOPE(0x00);
    
    
    /**
     * Numbers are not unique. Many constants share 0x00, and DOWNLOAD_NOT_OWNED_RENTAL uses 0xffb,
     * the same number as the rental expiry codes in DrmErrorCode. Only name() identifies one
     * constant across these enums.
     */
    public final int mNumber;

    /**
     * Each constant stores only its number. The order of declarations still fixes ordinal() and
     * values(), so inserting a constant shifts every constant after it.
     */
    private ServiceErrorCode(final int number) {
        mNumber = number;
    }
    
    @Override
    public String getName() {
        // Returns the declared constant name. Renaming a constant changes this value and the
        // reported string together.
        return name();
    }
    
    @Override
    public int getNumber() {
        // Returns 0x00 for every constant without a dedicated number, for example SERVICE_ERROR or
        // the three playback envelope codes. So zero means "no specific number" and cannot be used
        // to look up a single code.
        return mNumber;
    }

    @Override
    public String toReportableString() {
        // Reports carry the constant name, not the number. This is why codes that share 0x00 still
        // show up as distinct entries.
        return name();
    }
}
