/*
 * Enumerates licence errors and maps each to the external MediaErrorCode used in reports. At class
 * load, the constants built with a DRM system code are indexed into an immutable map keyed by that
 * code; constants built with only an external code get -1 and stay out of the map. Callers turn a
 * raw code, either an int or a string such as "0x8004C013", into a constant with fromErrorCode or
 * fromErrorString, both of which fall back to UNKNOWN_PLAYREADY_ERROR. They then report
 * getExternalCode and toReportableString.
 */
package com.amazon.avod.media.framework.error;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * Licence errors. Those with a code are the result codes of the PlayReady DRM system, which
 * reports them as a number or as a hex string such as "0x8004C013"; the others come from the
 * player and the licence service. Each maps to the {@link MediaErrorCode} reported outside.
 */
public enum LicenseError implements MediaInternalErrorCode {
    /**
     * Code 0 differs from NO_CODE, so it is in the map: fromErrorCode(0) returns NO_ERROR, and so
     * does feeding it the 0 that errorCodeFromString returns for a string it cannot parse.
     */
    NO_ERROR(0x0, DrmErrorCode.LICENSE_ERROR),
    /**
     * Several DRM codes share DRM_SYSTEM_NEEDS_RESET, so the mapping to external codes is many to
     * one.
     */
    DRM_E_INVALIDLICENSESTORE(0x8004C00F, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    /**
     * These hex literals exceed Integer.MAX_VALUE, so the stored ints are negative; 0x8004C013 is
     * stored as -2147172333.
     */
    DRM_E_LICENSENOTFOUND(0x8004C013, DrmErrorCode.PLAYREADY_LICENSENOTFOUND),
    DRM_E_DEVCERTREADERROR(0x8004C016, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    DRM_E_SECURESTORE_CORRUPT(0x8004C025, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    DRM_E_DSTBLOCKMISMATCH(0x8004C02A, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    DRM_E_CH_INVALID_HEADER(0x8004C041, DrmErrorCode.LICENSE_INVALID_HEADER),
    DRM_E_DSTCORRUPTED(0x8004C054, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    DRM_E_DISKSPACE_ERROR(0x8004C05E, DrmErrorCode.DRM_SYSTEM_NEEDS_RESET),
    /**
     * From here on the constants carry no DRM code; UNKNOWN_PLAYREADY_ERROR is the fallback of the
     * lookups below.
     */
    UNKNOWN_PLAYREADY_ERROR(DrmErrorCode.UNKNOWN_PLAYREADY_ERROR),
    GENERATE_CHALLENGE_FAILURE(DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE),
    PROCESS_RESPONSE_FAILURE(DrmErrorCode.LICENSE_PROCESS_RESPONSE_FAILURE),
    PLAYREADY_PROCESS_RESPONSE_TIMEOUT(DrmErrorCode.LICENSE_PROCESS_RESPONSE_TIMEOUT),
    QUERY_RIGHTS_FAILURE(DrmErrorCode.LICENSE_QUERY_RIGHTS_FAILURE),
    LICENSE_DELETE_FAILURE(DrmErrorCode.LICENSE_DELETE_FAILURE),
    OPEN_SESSION_FAILURE(DrmErrorCode.LICENSE_OPEN_SESSION_FAILURE),
    FIELD_PROVISIONING_FAILURE(DrmErrorCode.DRM_FIELD_PROVISIONING_FAILURE),
    GET_RIGHTS_NULL(DrmErrorCode.LICENSE_GET_RIGHTS_NULL),
    INVALID_HEADER(DrmErrorCode.LICENSE_INVALID_HEADER),
    INVALID_KEY_COUNT(DrmErrorCode.LICENSE_INVALID_KEY_COUNT),
    INVALID_LICENSE_TYPE(DrmErrorCode.LICENSE_INVALID_TYPE),
    INVALID_RIGHTS_MAP(DrmErrorCode.LICENSE_MALFORMED_RIGHTS_MAP),
    LICENSE_PARSING_FAILED(DrmErrorCode.LICENSE_PARSING_FAILURE),
    NO_LICENSE_AVAILABLE(DrmErrorCode.NO_LICENSE_AVAILABLE),
    RIGHTS_PLAYBACK_NOT_ALLOWED(DrmErrorCode.LICENSE_PLAYBACK_NOT_ALLOWED),
    LICENSE_RIGHTS_EXPIRED(DrmErrorCode.LICENSE_EXPIRED),
    LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK),
    LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK),
    SOFTWARE_PLAYREADY_INITIALIZATION(DrmErrorCode.SOFTWARE_PLAYREADY_INIT_FAILURE),
    SOFTWARE_PLAYREADY_NATIVE_LIB_LOAD_TIMEOUT(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT),
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE),
    SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW),
    AIV_DRM_FRAMEWORK_BUSY(DrmErrorCode.DRM_FRAMEWORK_BUSY),
    AIV_PLAYREADY_DRM_AUTO_RESET(DrmErrorCode.DRM_AUTO_RESET),
    AIV_DRM_USERID_NOT_PROVIDED(DrmErrorCode.LICENSE_MISSING_USER_ID),
    AIV_DRM_SCHEME_NOT_SUPPORTED(DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED),
    AIV_OFFLINE_LICENSE_MISSING(DrmErrorCode.OFFLINE_LICENSE_MISSING),
    /**
     * Shares LICENSE_EXPIRED with LICENSE_RIGHTS_EXPIRED, so the two differ only in
     * toReportableString.
     */
    AIV_OFFLINE_LICENSE_EXPIRED(DrmErrorCode.LICENSE_EXPIRED),
    AIV_MISSING_PLAYBACK_ENVELOPE(ServiceErrorCode.MISSING_PLAYBACK_ENVELOPE),
    AIV_LICENSE_HTTP_PROXY_ERROR(ServiceErrorCode.HTTP_PROXY_ERROR),
    AIV_LICENSE_SERVICE_CALL_FAILURE(DrmErrorCode.LICENSE_SERVICE_CALL_FAILURE),
    AIV_LICENSE_SERVICE_CALL_MALFORMED_RESPONSE(DrmErrorCode.LICENSE_SERVICE_CALL_MALFORMED_RESPONSE),
    AIV_LICENSE_SERVICE_CALL_NETWORK_ERROR(StandardErrorCode.NETWORK_ERROR),
    AIV_LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED(DrmErrorCode.LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED),
    AIV_LICENSE_SERVICE_CALL_DOWNLOAD_NOT_OWNED(ServiceErrorCode.DOWNLOAD_NOT_OWNED),
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_DOWNLOAD_RIGHTS(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS),
    AIV_LICENSE_SERVICE_CALL_NO_AVAILABLE_ONLINE_STREAMS(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS),
    AIV_LICENSE_SERVICE_CALL_GAME_BLACKOUT(ServiceErrorCode.GAME_BLACKOUT),
    AIV_LICENSE_SERVICE_CALL_INVALID_GEO_IP(ServiceErrorCode.INVALID_GEO_IP),
    /**
     * Load shedding and temporary unavailability report the same external code.
     */
    AIV_LICENSE_SERVICE_CALL_LOAD_SHED(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
    AIV_LICENSE_SERVICE_CALL_TEMPORARILY_UNAVAILABLE(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
    AIV_LICENSE_SERVICE_CALL_LOWER_TIER_CONCURRENCY_LIMIT(ServiceErrorCode.LOWER_TIER_CONCURRENCY_LIMIT),
    AIV_LICENSE_SERVICE_CALL_LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED(ServiceErrorCode.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED),
    AIV_PLAYREADY_SERVICE_REQUEST_DENIED(DrmErrorCode.LICENSE_SERVICE_CALL_DENIED),
    AIV_PLAYREADY_SERVICE_REQUEST_DEGRADED(DrmErrorCode.LICENSE_SERVICE_CALL_DEGRADED),
    AIV_PLAYREADY_SERVICE_REQUEST_ERROR(DrmErrorCode.LICENSE_SERVICE_CALL_ERROR),
    AIV_PLAYREADY_SERVICE_CALL_KEYID_MISMATCH(DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE);

    /** Errors that have no DRM system code report this one. */
    private static final int NO_CODE = -1;

    /**
     * Filled once in the static block; because it is an ImmutableMap, callers of getErrorMap
     * cannot change it.
     */
    private static final Map<Integer, LicenseError> ERROR_MAP;
    static {
        // Enum constants are built before this static block runs, so values() is complete here.
        final ImmutableMap.Builder<Integer, LicenseError> builder = ImmutableMap.builder();
        for (final LicenseError error : values()) {
            // Without this check every constant lacking a code would share the key -1, and
            // ImmutableMap.Builder.build would throw on the duplicate key.
            if (error.mErrorCode != NO_CODE) {
                builder.put(error.mErrorCode, error);
            }
        }
        ERROR_MAP = builder.build();
    }

    private final int mErrorCode;
    private final MediaErrorCode mExternalCode;

    /**
     * Delegates with NO_CODE, which keeps the constant out of ERROR_MAP.
     */
    LicenseError(final MediaErrorCode externalCode) {
        this(NO_CODE, externalCode);
    }

    LicenseError(final int errorCode, final MediaErrorCode externalCode) {
        mErrorCode = errorCode;
        mExternalCode = externalCode;
    }

    /**
     * @return the DRM system's code of this error, or -1 when it has none
     */
    public int getIntegerErrorCode() {
        // Negative for the hex codes and -1 for the constants without a code.
        return mErrorCode;
    }

    @Override
    public MediaErrorCode getExternalCode() {
        return mExternalCode;
    }

    @Override
    public String toReportableString() {
        // Locale.US keeps the text the same whatever the device locale is, for example
        // LicenseError:DRM_E_LICENSENOTFOUND.
        return String.format(Locale.US, "LicenseError:%s", name());
    }

    /**
     * @return the errors that have a DRM system code, by that code
     */
    public static Map<Integer, LicenseError> getErrorMap() {
        return ERROR_MAP;
    }

    /**
     * True only for the nine codes in ERROR_MAP, and never for -1.
     */
    public static boolean matchesErrorCode(final int errorCode) {
        return ERROR_MAP.containsKey(errorCode);
    }

    /**
     * @return the error with this DRM system code, or {@link #UNKNOWN_PLAYREADY_ERROR}
     */
    public static LicenseError fromErrorCode(final int errorCode) {
        // A null from the map means the code is unknown or is -1.
        final LicenseError error = ERROR_MAP.get(errorCode);
        return error != null ? error : UNKNOWN_PLAYREADY_ERROR;
    }

    /**
     * @param errorString a code as the DRM system writes it, e.g. "0x8004C013"
     * @return the error it names, or {@link #UNKNOWN_PLAYREADY_ERROR} when the string is no code
     *         or an unknown one
     */
    public static LicenseError fromErrorString(final String errorString) {
        try {
            // Long.decode accepts the 0x, # and leading-zero octal forms and holds values above
            // Integer.MAX_VALUE; intValue then keeps the low 32 bits, so "0x8004C013" becomes the
            // same negative int as the constant, and the lookup finds DRM_E_LICENSENOTFOUND.
            return fromErrorCode(Long.decode(errorString.trim()).intValue());
        } catch (final NumberFormatException | NullPointerException e) {
            return UNKNOWN_PLAYREADY_ERROR;
        }
    }

    /**
     * @param errorString a code as the DRM system writes it, e.g. "0x8004C013"
     * @return the code as an int (codes from 0x80000000 up are negative), or 0 when the string is
     *         no code
     */
    public static int errorCodeFromString(final String errorString) {
        try {
            // Decodes the same way as fromErrorString; for example, "0x8004C05E" gives
            // -2147172258.
            return Long.decode(errorString.trim()).intValue();
        } catch (final NumberFormatException | NullPointerException e) {
            // 0 is also the code of NO_ERROR, so from the result alone a caller cannot tell a
            // malformed string from a parsed "0x0".
            return 0;
        }
    }
}
