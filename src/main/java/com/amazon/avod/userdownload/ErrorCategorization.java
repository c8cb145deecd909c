/*
 * Maps every constant of five error-code enums to a pair of severity numbers, one used while a
 * download has not completed and one used after it has. Each enum gets its own static block, which
 * fills a builder, hands the result to a full-key-mapping check, and only then assigns the public
 * map field. The five maps are then merged into one lookup keyed by the common MediaErrorCode
 * type. getErrorSeverity reads that lookup and chooses one side of the pair from the download's
 * furthest milestone. Static initializers run in textual order, so this order must hold: the
 * Severity constants first, then the per-enum blocks, then the merged map.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Classifies every possible {@link MediaErrorCode} by severity.
 */
public class ErrorCategorization {

    /**
     * An immutable pair of severity numbers. The constructor takes the incomplete value first, so
     * new Severity(4, 2) means 4 before completion and 2 after.
     */
    public static class Severity {
        /** The severity of 'incomplete' downloads */
        public final int forIncomplete;
        /** The severity of 'complete' downloads */
        public final int forComplete;
        public Severity(final int forIncomplete, final int forComplete) {
            this.forIncomplete = forIncomplete;
            this.forComplete = forComplete;
        }
    }

    /**
     * The shared Severity presets must be declared above the static blocks. ImmutableMap rejects
     * null values, so a preset that was still unassigned when a block ran would make the put fail.
     */
    public static final Severity ALWAYS_UNEXPECTED = new Severity(2, 2);
    public static final Severity ALWAYS_BY_DESIGN = new Severity(3, 3);
    /**
     * Differs by milestone: 3 for an incomplete download, 2 for a completed one.
     */
    public static final Severity REL_BY_DESIGN__AVAIL_UNEXPECTED = new Severity(3, 2);
    /**
     * Gives 4 for an incomplete download and 2 for a completed one. For example,
     * DownloadErrorCode.DISK_FULL yields 4 before COMPLETED and 2 after.
     */
    public static final Severity REL_SUPPRESSED__AVAIL_UNEXPECTED = new Severity(4, 2);

    /**
     * Assigned only at the end of the static block below, after its check has run, so if that
     * check throws, class initialization fails and no partial map is ever visible.
     */
    public static final ImmutableMap<DownloadExecutionErrorCode, Severity> DOWNLOAD_EXECUTION_ERROR_CODE_SEVERITY_MAP;

    static {
        // ImmutableMap.Builder.build throws on a repeated key, so each constant may be put only
        // once in this block.
        final ImmutableMap.Builder<DownloadExecutionErrorCode, Severity> builder = new ImmutableMap.Builder<>();
        builder.put(DownloadExecutionErrorCode.NOT_READY_TO_WATCH, ALWAYS_UNEXPECTED);
        builder.put(DownloadExecutionErrorCode.MISSING_ASSET_ID, ALWAYS_UNEXPECTED);
        builder.put(DownloadExecutionErrorCode.BAD_DRM_RECORD, ALWAYS_UNEXPECTED);
        builder.put(DownloadExecutionErrorCode.MISSING_DRM_RECORD, ALWAYS_UNEXPECTED);
        builder.put(DownloadExecutionErrorCode.MISSING_DASH_METADATA, ALWAYS_UNEXPECTED);

        final ImmutableMap<DownloadExecutionErrorCode, Severity> map = builder.build();
        // Gets the enum class together with the built map before the field is assigned, so a new
        // constant of DownloadExecutionErrorCode must receive its own put here. The same pattern
        // is repeated for every enum below.
        Preconditions2.checkFullKeyMapping(DownloadExecutionErrorCode.class, map);
        DOWNLOAD_EXECUTION_ERROR_CODE_SEVERITY_MAP = map;
    }

    public static final ImmutableMap<StandardErrorCode, Severity> STANDARD_ERROR_CODE_SEVERITY_MAP;

    static {
        final ImmutableMap.Builder<StandardErrorCode, Severity> builder = new ImmutableMap.Builder<>();
        builder.put(StandardErrorCode.UNKNOWN_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.AD_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.PLAYBACK_RENDERER_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.CONTENT_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.SAMPLE_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.MANIFEST_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.NATIVE_PLAYBACK_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE, ALWAYS_BY_DESIGN);
        builder.put(StandardErrorCode.NOT_ENTITLED, ALWAYS_BY_DESIGN);
        builder.put(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.NETWORK_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.CDN_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DISK_IO_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.OVERLAPPING_FRAGMENT, ALWAYS_BY_DESIGN);
        builder.put(StandardErrorCode.LOW_MEMORY_ERROR, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.MEMORY_ACCESS_ERROR, ALWAYS_UNEXPECTED);
        // StandardErrorCode.DISK_FULL and DownloadErrorCode.DISK_FULL are constants of different
        // enums. Both keys therefore exist in the merged map without a collision, and here both
        // get the same (4, 2) preset.
        builder.put(StandardErrorCode.DISK_FULL, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(StandardErrorCode.FILE_MISSING, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DECRYPTION_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.MEDIA_EJECTED, ALWAYS_BY_DESIGN);
        builder.put(StandardErrorCode.DEVICE_REBOOT_REQUIRED, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.AUTO_EVAL_CANARY_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.AUTO_EVAL_POOR_PLAYER_PERFORMANCE, ALWAYS_UNEXPECTED);
        builder.put(StandardErrorCode.INSUFFICIENT_DISK_SPACE, ALWAYS_UNEXPECTED);

        final ImmutableMap<StandardErrorCode, Severity> map = builder.build();
        Preconditions2.checkFullKeyMapping(StandardErrorCode.class, map);
        STANDARD_ERROR_CODE_SEVERITY_MAP = map;
    }

    /**
     * The largest table, with 50 entries. All of them are ALWAYS_UNEXPECTED except the
     * license-expiry codes and DRM_SYSTEM_NEEDS_RESET, which are ALWAYS_BY_DESIGN.
     */
    public static final ImmutableMap<DrmErrorCode, Severity> DRM_ERROR_CODE_SEVERITY_MAP;

    static {
        final ImmutableMap.Builder<DrmErrorCode, Severity> builder = new ImmutableMap.Builder<>();
        builder.put(DrmErrorCode.LICENSE_ERROR, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SOFTWARE_PLAYREADY_INIT_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.UNKNOWN_PLAYREADY_ERROR, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_PROCESS_RESPONSE_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_PROCESS_RESPONSE_TIMEOUT, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_QUERY_RIGHTS_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_DELETE_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_OPEN_SESSION_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.DRM_FIELD_PROVISIONING_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_GET_RIGHTS_NULL, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_INVALID_HEADER, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_INVALID_KEY_COUNT, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_INVALID_TYPE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_MALFORMED_RIGHTS_MAP, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_PARSING_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.NO_LICENSE_AVAILABLE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_PLAYBACK_NOT_ALLOWED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.DRM_FRAMEWORK_BUSY, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.DRM_AUTO_RESET, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_MISSING_USER_ID, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_FAILURE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_MALFORMED_RESPONSE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_DENIED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_DEGRADED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_ERROR, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_OFFER_UNAVAILABLE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.LICENSE_EXPIRED, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_RENTAL, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK, ALWAYS_BY_DESIGN);
        builder.put(DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.SYSTEM_CLOCK_ERROR, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.PLAYREADY_DRMNOTINIT, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.PLAYREADY_HDCPFAIL, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.PLAYREADY_LICENSENOTFOUND, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.PLAYREADY_INVALIDARG, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.OFFLINE_LICENSE_MISSING, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.ONLINE_LICENSE_MISSING, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.MISSING_OFFLINE_KEY_ID, ALWAYS_UNEXPECTED);
        builder.put(DrmErrorCode.DRM_SYSTEM_NEEDS_RESET, ALWAYS_BY_DESIGN);

        final ImmutableMap<DrmErrorCode, Severity> map = builder.build();
        Preconditions2.checkFullKeyMapping(DrmErrorCode.class, map);
        DRM_ERROR_CODE_SEVERITY_MAP = map;
    }

    public static final ImmutableMap<DownloadErrorCode, Severity> DOWNLOAD_ERROR_CODE_SEVERITY_MAP;

    static {
        final ImmutableMap.Builder<DownloadErrorCode, Severity> builder = new ImmutableMap.Builder<>();
        // Generic disk-full gets (4, 2), while internal and external disk-full get (3, 2). The
        // three codes therefore match once completed and differ only before completion.
        builder.put(DownloadErrorCode.DISK_FULL, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(DownloadErrorCode.INTERNAL_DISK_FULL, REL_BY_DESIGN__AVAIL_UNEXPECTED);
        builder.put(DownloadErrorCode.EXTERNAL_DISK_FULL, REL_BY_DESIGN__AVAIL_UNEXPECTED);
        builder.put(DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE, ALWAYS_UNEXPECTED);
        builder.put(DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE, ALWAYS_UNEXPECTED);
        builder.put(DownloadErrorCode.AV_MARKETPLACE_CHANGE, ALWAYS_BY_DESIGN);
        builder.put(DownloadErrorCode.NO_SERVER_ENTITLEMENTS, ALWAYS_BY_DESIGN);

        final ImmutableMap<DownloadErrorCode, Severity> map = builder.build();
        Preconditions2.checkFullKeyMapping(DownloadErrorCode.class, map);
        DOWNLOAD_ERROR_CODE_SEVERITY_MAP = map;
    }

    public static final ImmutableMap<ServiceErrorCode, Severity> SERVICE_ERROR_CODE_SEVERITY_MAP;

    static {
        final ImmutableMap.Builder<ServiceErrorCode, Severity> builder = new ImmutableMap.Builder<>();
        builder.put(ServiceErrorCode.SERVICE_ERROR, ALWAYS_UNEXPECTED);
        builder.put(ServiceErrorCode.URL_ERROR, ALWAYS_UNEXPECTED);
        // All five NO_AVAILABLE_DOWNLOAD_RIGHTS variants share (4, 2), the same preset as the
        // disk-full codes.
        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION, REL_SUPPRESSED__AVAIL_UNEXPECTED);
        builder.put(ServiceErrorCode.DOWNLOAD_NOT_OWNED, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS, ALWAYS_UNEXPECTED);
        builder.put(ServiceErrorCode.INVALID_GEO_IP, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.TEMPORARILY_UNAVAILABLE, ALWAYS_UNEXPECTED);
        builder.put(ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR, ALWAYS_UNEXPECTED);
        builder.put(ServiceErrorCode.HTTP_PROXY_ERROR, ALWAYS_UNEXPECTED);
        builder.put(ServiceErrorCode.GAME_BLACKOUT, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.LOWER_TIER_CONCURRENCY_LIMIT, ALWAYS_BY_DESIGN);
        builder.put(ServiceErrorCode.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED, ALWAYS_BY_DESIGN);

        final ImmutableMap<ServiceErrorCode, Severity> map = builder.build();
        Preconditions2.checkFullKeyMapping(ServiceErrorCode.class, map);
        SERVICE_ERROR_CODE_SEVERITY_MAP = map;
    }

    /**
     * Severity lookup across all classified error code types.
     */
    public static final ImmutableMap<MediaErrorCode, Severity> ERROR_SEVERITY_CONVERSION = new ImmutableMap.Builder<MediaErrorCode, Severity>()
            .putAll(DOWNLOAD_EXECUTION_ERROR_CODE_SEVERITY_MAP)
            .putAll(DOWNLOAD_ERROR_CODE_SEVERITY_MAP)
            .putAll(SERVICE_ERROR_CODE_SEVERITY_MAP)
            .putAll(DRM_ERROR_CODE_SEVERITY_MAP)
            .putAll(STANDARD_ERROR_CODE_SEVERITY_MAP)
            .build();

    /**
     * @param furthestMilestone The furthest milestone of this download instance. A failure of a download which has
     *                          completed is rated differently from one which has not.
     * @param error the error to classify.
     *
     * @return The severity. The interpretation of this integer depends on the group you are trying to include the error in.
     */
    public static int getErrorSeverity(@Nonnull final ProgressMilestone furthestMilestone, @Nonnull final MediaErrorCode error) {
        // The null checks come before the lookup, so a null argument fails with the parameter's
        // name rather than in ImmutableMap.get.
        Preconditions.checkNotNull(furthestMilestone, "furthestMilestone");
        Preconditions.checkNotNull(error, "error");
        // Lookup goes through the merged map, so one call handles a code of any of the five enum
        // types. A code whose enum has no table here returns null.
        final Severity severity = ERROR_SEVERITY_CONVERSION.get(error);
        // Turns a missing mapping into an IllegalArgumentException that names the enum's simple
        // class name and the constant, instead of a NullPointerException at the dereference below.
        Preconditions.checkArgument(severity != null,
                "Unrecognized error code %s#%s; is this a new enum?", error.getClass().getSimpleName(), error);

        // Only the COMPLETED milestone selects forComplete, and every other milestone uses
        // forIncomplete. For example, NOT_ENTITLED gives 3 either way, while INTERNAL_DISK_FULL
        // gives 3 before completion and 2 after.
        return furthestMilestone == ProgressMilestone.COMPLETED
                ? severity.forComplete
                : severity.forIncomplete;
    }

    /**
     * @return the number of classified error codes.
     */
    public static int getErrorsTotalCount() {
        // Keys from different enum types are never equal, so this size is the sum of the five
        // tables: 5 + 7 + 19 + 50 + 30 = 111 with the entries listed above.
        return ERROR_SEVERITY_CONVERSION.size();
    }
}
