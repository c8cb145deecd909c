package com.amazon.avod.media.error;

/**
 * DRM errors are all errors that may occur as a result of a problem in the DRM system.
 * 
 * Explicit ErrorCode numbering is required.
 */
public enum DrmErrorCode implements MediaErrorCode {
    
    /**
     * Deprecated, but still declared here, so it keeps its name and its place in values() and
     * ordinal(). Like the other unnumbered codes, getNumber() returns 0x00 for it.
     */
    @Deprecated
    LICENSE_ERROR(0x00, true),

    /**
     * Combines all !rental (permanent) errors from below
     * LICENSE_EXPIRED_PLAYBACK_CLOCK
     * LICENSE_EXPIRED_LICENSE_CLOCK
     */
    LICENSE_EXPIRED(0xffd, true),

    /**
     * License has expired (Clock is not being read from C++ DRM code)
     * This license is for an owned (!rental) title
     */
    LICENSE_EXPIRED_PLAYBACK_CLOCK(0xffd, true),

    /**
     * License has expired (Clock is being read from C++ DRM code)
     * This license is for an owned (!rental) title
     */
    LICENSE_EXPIRED_LICENSE_CLOCK(0xffd, true),

    /**
     * Combines all rental (not permanent) errors from below.
     * LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK
     * LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK
     */
    LICENSE_EXPIRED_RENTAL(0xffb, false),  

    /**
     * License has expired (Clock is not being read from C++ DRM code)
     * This license is for an rental title
     */
    LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK(0xffb, false),

    /**
     * License has expired (Clock is being read from C++ DRM code)
     * This license is for an rental title
     */
    LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK(0xffb, false),
  
    /**
     * This code and the ones up to MISSING_OFFLINE_KEY_ID use 0x00. After them, the explicit
     * numbers run without gaps from 0x1324 to 0x1342, so a new code at the end would take 0x1343.
     */
    LICENSE_MISMATCH_IN_SERVER_RESPONSE(0x00, true),

    /**
     * System has reached the DRM system clock limit and needs to be restarted
     */
    SYSTEM_CLOCK_ERROR(0x00, false),

    /**
     * DRM system can be reset by the customer.
     */
    DRM_SYSTEM_NEEDS_RESET(0x00, false),

    /**
     * PlayReady: DRM is not initialized
     * Occurs while reading C++ MSPRConfig file.
     */
    PLAYREADY_DRMNOTINIT(0x00, true),


    /**
     * PlayReady: HDCP error
     */
    PLAYREADY_HDCPFAIL(0x00, true),

    /**
     * PlayReady: license not found
     */
    PLAYREADY_LICENSENOTFOUND(0x00, true),

    /**
     * Play Ready DrmDecrypter error while playing content
     */
    PLAYREADY_CIPHERNOTINITIALIZED(0x00, true),

    /**
     * Could not find offline PlayReady license when attempting to load one
     */
    OFFLINE_LICENSE_MISSING(0x00, true),

    /**
     * Could not find PlayReady license when attempting to load one online
     */
    ONLINE_LICENSE_MISSING(0x00, true),

    /**
     * We were in a state where the PlayReady client could not recover.
     */
    PLAYREADY_INVALIDARG(0x00, true),

    /**
     * We tried to query an external DRM system for DRM rights on the content, however
     * that DRM scheme was not supported so online licensing could not continue.
     */
    DRM_SCHEME_NOT_SUPPORTED(0x00, false),

    /**
     * DRM is enforced, but the MediaProperties object contains no Key IDs for offline playback.
     */
    MISSING_OFFLINE_KEY_ID(0x00, true),
    
    /** License fetching failed while initializing software playready support */
    SOFTWARE_PLAYREADY_INIT_FAILURE(0x1324, true),
    
    /** License fetching failed while initializing software playready sessions */
    SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE(0x1325, true),
    
    /** The call to get corresponding native library responded too late */
    SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT(0x1326, true),
    
    /** Any kind of buffer allocation failed in our native code. System out of memory, etc. */
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE(0x1327, true),
    
    /** Somehow, one of our native buffers got overflowed, and we respond immediately. */
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW(0x1328, true),
    
    /** Something else happened that we don't have a more specific reason for */
    UNKNOWN_PLAYREADY_ERROR(0x1329, true),

    /** Generating a challenge failed while it shouldn't. */
    LICENSE_GENERATE_CHALLENGE_FAILURE(0x132a, true),

    /** Processing a license response failed while it shouldn't ("other" exception other than the following) */
    LICENSE_PROCESS_RESPONSE_FAILURE(0x132b, true),

    /** Processing a license response failed while it shouldn't (due to Timeout) */
    LICENSE_PROCESS_RESPONSE_TIMEOUT(0x132c, true),

    /** Querying for the valid and invalid rights of a license failed while it shouldn't. */
    LICENSE_QUERY_RIGHTS_FAILURE(0x132d, true),

    /** Deleting a license failed while it shouldn't. */
    LICENSE_DELETE_FAILURE(0x132e, true),

    /** Opening a license session failed while it shouldn't. */
    LICENSE_OPEN_SESSION_FAILURE(0x132f, true),

    /** Field provisioning failed while it shouldn't. */
    DRM_FIELD_PROVISIONING_FAILURE(0x1330, true),
    
    /** We returned a null rights object while looking for a valid/semi-valid right. */
    LICENSE_GET_RIGHTS_NULL(0x1331, true),

    /** Invalid streaming offline license header. */
    LICENSE_INVALID_HEADER(0x1332, true),

    /** Invalid (i.e., encryption, signing, GUID) key count in licence response. */
    LICENSE_INVALID_KEY_COUNT(0x1333, true),

    /** Invalid (i.e., unsupported) key type in licence response. */
    LICENSE_INVALID_TYPE(0x1334, true),

    /** Could not load the license return rights map. */
    LICENSE_MALFORMED_RIGHTS_MAP(0x1335, true),

    /** Could not parse the license response. */
    LICENSE_PARSING_FAILURE(0x1336, true),

    /** No suitable license available. */
    NO_LICENSE_AVAILABLE(0x1337, true),

    /** Illegal attempt to download to SD Card or HDMI Output Protection is not available. */
    LICENSE_PLAYBACK_NOT_ALLOWED(0x1338, true),

    /** DRM Framework busy. */
    DRM_FRAMEWORK_BUSY(0x1339, true),

    /**
     * A (PlayReady) drm-auto-reset is performed, user machine has corrupted PlayReady.
     *
     * Not be to be confused with SYSTEM_CLOCK_ERROR.
     */
    DRM_AUTO_RESET(0x133a, false),

    /** UserId needed for license acquisition is missing. */
    LICENSE_MISSING_USER_ID(0x133b, false),

    /** Failure while calling the license service. */
    LICENSE_SERVICE_CALL_FAILURE(0x133c, true),

    /** License service returned a malformed response. */
    LICENSE_SERVICE_CALL_MALFORMED_RESPONSE(0x133d, true),

    /** Access denied by the license service. */
    LICENSE_SERVICE_CALL_DENIED(0x133e, true),

    /** License service call degraded. */
    LICENSE_SERVICE_CALL_DEGRADED(0x133f, true),

    /** Generic error returned by the license service. */
    LICENSE_SERVICE_CALL_ERROR(0x1340, true),

    /** Streaming is currently not owned. */
    LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED(0x1341, false),

    /** Offline offer currently unable to be fulfilled. */
    LICENSE_OFFER_UNAVAILABLE(0x1342, true);

    /**
     * Numbers are not unique. The three owned-expiry codes share 0xffd, the three rental-expiry
     * codes share 0xffb, and many codes share 0x00. A number maps back to a group of constants,
     * and only name() identifies one constant.
     */
    public final int mNumber;

    /**
     * Only the number is kept on the constant. Reordering or removing constants shifts ordinal()
     * and the order of values() for every constant declared after the change.
     */
    private DrmErrorCode(final int number, final boolean retryable) {
        mNumber = number;
    }
    
    @Override
    public String getName() {
        // The declared constant name is the external identity of the code. Renaming a constant
        // changes what getName() returns.
        return name();
    }
    
    @Override
    public int getNumber() {
        // Returns 0x00 for any code without a dedicated number, so a zero result does not identify
        // a single code.
        return mNumber;
    }

    @Override
    public String toReportableString() {
        // Same text as getName(). Reports carry the constant name, so renaming a constant changes
        // the reported string.
        return name();
    }
}
