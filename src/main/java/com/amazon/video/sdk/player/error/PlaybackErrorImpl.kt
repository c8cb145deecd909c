/*
 * Turns a playback MediaErrorCode into a numeric player error code, an error domain, an error type
 * and localized description and message texts. Companion maps, one pair per error enum family,
 * give each enum value an ErrorType and a number, and the companion init block merges them into
 * two ImmutableMaps keyed by MediaErrorCode. Each constructor call builds a table from number to
 * domain and two string resource ids. It then resolves a null code, looks up the number, the table
 * triple and the type, and loads both strings through the Context. Every field is a val set once
 * during construction.
 */
package com.amazon.video.sdk.player.error

import android.content.Context
import com.amazon.avod.media.download.error.DownloadErrorCode
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode
import com.amazon.avod.media.error.DrmErrorCode
import com.amazon.avod.media.error.MediaErrorCode
import com.amazon.avod.media.error.ServiceErrorCode
import com.amazon.avod.media.error.StandardErrorCode
import com.amazon.avod.playback.sye.listeners.SyeMediaErrorCodeExtra
import com.amazon.avod.util.Preconditions2
import com.amazon.imdb.tv.mobile.app.R
import com.amazon.video.sdk.player.playlist.PlaylistFeatureImpl
import com.google.common.base.Preconditions
import com.google.common.collect.ImmutableMap

/**
 * Defines the [code] that classifies an error and the presentation metadata associated with the
 * [code].
 */
class PlaybackErrorImpl(code: MediaErrorCode?, context: Context) : PlaybackError {

    /**
     * Numeric player error code taken from mediaErrorCodeToErrorCodeMap for the resolved enum
     * value. It is the key into the info table, which groups numbers by their thousands: 1xxx
     * Network, 3xxx ContentProtection, 4xxx System, 5xxx Generic, 6xxx Playlist and 7001 Sye. For
     * example, ServiceErrorCode.HTTP_PROXY_ERROR gives 4006.
     */
    override val errorCode: Int

    // String resource ids of the description and message for [errorCode].
    override val errorDescription: Int

    /**
     * Third element of the same info triple as errorDescription. Because many numbers share one
     * pair, 3004 through 3049 all point at the 3001 message, and 3050 through 3053 point at the
     * 3002 message.
     */
    override val errorMessage: Int

    /**
     * Per-instance table from numeric code to (domain, description resource id, message resource
     * id). Every constructor call rebuilds it, and it is read only through getErrorCodeInfo. It is
     * assigned in the init block, so on the JVM the field is null until that assignment runs.
     */
    private val errorCodeToErrorCodeInfoMap: HashMap<Int, Triple<ErrorDomain, Int, Int>>
    /**
     * First element of the info triple for errorCode. The domain follows the number, not the enum
     * family. DrmErrorCode.MISSING_OFFLINE_KEY_ID maps to 5049 and so lands in Generic.
     * DrmErrorCode.SYSTEM_CLOCK_ERROR maps to 4001 and lands in System.
     */
    val errorDomain: ErrorDomain
    /**
     * Classification of the enum value itself, read from errorToErrorTypeMap and chosen
     * independently of the domain. StandardErrorCode.NETWORK_ERROR is ContentError, yet its number
     * 1004 is in the Network domain. ServiceErrorCode.INVALID_GEO_IP is PlayerError with the
     * Generic number 5006.
     */
    internal val errorType: ErrorType
    /**
     * Description text loaded once with Context.getString from errorDescription during
     * construction. It reflects the configuration of that Context at that moment and is not
     * recomputed afterwards.
     */
    val errorDescriptionText: String
    /**
     * Message text loaded once from errorMessage in the same way, and also used by toString.
     */
    val errorMessageText: String

    /**
     * Returns the (domain, description id, message id) triple for a numeric code. Guava's
     * checkArgument throws IllegalArgumentException when the number has no entry, so the !! below
     * never sees a missing key. A number that appears in one of the enum-to-number maps but not in
     * this table makes the constructor fail at this point.
     */
    fun getErrorCodeInfo(errorCode: Int): Triple<ErrorDomain, Int, Int> {
        Preconditions.checkArgument(errorCodeToErrorCodeInfoMap.contains(errorCode))
        // Reads the HashMap assigned in the instance init block. Calling this from that block
        // before the assignment would dereference a null field and throw NullPointerException.
        return errorCodeToErrorCodeInfoMap[errorCode]!!
    }

    /**
     * Static lookup data shared by all instances, initialized once when the class loads. Each
     * error enum family has two maps: one gives every value an ErrorType and the other a numeric
     * code. The init block at the end merges them, and property initializers and init blocks here
     * run in the order they are written.
     */
    companion object {
        // ErrorCode to ErrorType map.
        // Falling back to ErrorType.PlayerError when ErrorCode is not found.
        internal val errorToErrorTypeMap: ImmutableMap<MediaErrorCode, ErrorType>
        /**
         * Merged enum-to-number map. Several enum values may share a number and so share the
         * domain and texts. For example, DownloadErrorCode.DISK_FULL and
         * StandardErrorCode.DISK_FULL both give 4008. Guava ImmutableMap accepts neither null keys
         * nor null values.
         */
        private val mediaErrorCodeToErrorCodeMap: ImmutableMap<MediaErrorCode, Int>

        /**
         * Download execution failures, where every value is ContentError. Each enum map below is
         * passed with its enum class to Preconditions2.checkFullKeyMapping, and the map returned
         * by that call is what gets stored. The type map and number map of each family list the
         * same keys. A key in the type map but not in the number map would get the 5001 default in
         * the constructor.
         */
        private val downloadExecutionErrorCodeToErrorTypeMap: HashMap<DownloadExecutionErrorCode, ErrorType> =
                Preconditions2.checkFullKeyMapping(DownloadExecutionErrorCode::class.java, hashMapOf(
                DownloadExecutionErrorCode.BAD_DRM_RECORD to ErrorType.ContentError,
                DownloadExecutionErrorCode.MISSING_ASSET_ID to ErrorType.ContentError,
                DownloadExecutionErrorCode.MISSING_DASH_METADATA to ErrorType.ContentError,
                DownloadExecutionErrorCode.MISSING_DRM_RECORD to ErrorType.ContentError,
                DownloadExecutionErrorCode.NOT_READY_TO_WATCH to ErrorType.ContentError))

        /**
         * Download execution numbers run from 5007 to 5011. All of them are in the Generic section
         * of the info table and all share the 5001 description and message.
         */
        private val downloadExecutionErrorCodeToErrorCodeMap: HashMap<DownloadExecutionErrorCode,
                Int> = Preconditions2.checkFullKeyMapping(DownloadExecutionErrorCode::class.java, hashMapOf(
                DownloadExecutionErrorCode.BAD_DRM_RECORD to 5007,
                DownloadExecutionErrorCode.MISSING_ASSET_ID to 5008,
                DownloadExecutionErrorCode.MISSING_DASH_METADATA to 5009,
                DownloadExecutionErrorCode.MISSING_DRM_RECORD to 5010,
                DownloadExecutionErrorCode.NOT_READY_TO_WATCH to 5011))

        /**
         * Download failures, where all seven values are PlayerError, including the storage
         * conditions such as DISK_FULL and INTERNAL_STORAGE_NOT_WRITABLE.
         */
        private val downloadErrorCodeToErrorTypeMap: HashMap<DownloadErrorCode, ErrorType> =
                Preconditions2.checkFullKeyMapping(DownloadErrorCode::class.java, hashMapOf(
                DownloadErrorCode.AV_MARKETPLACE_CHANGE to ErrorType.PlayerError,
                DownloadErrorCode.DISK_FULL to ErrorType.PlayerError,
                DownloadErrorCode.EXTERNAL_DISK_FULL to ErrorType.PlayerError,
                DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE to ErrorType.PlayerError,
                DownloadErrorCode.INTERNAL_DISK_FULL to ErrorType.PlayerError,
                DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE to ErrorType.PlayerError,
                DownloadErrorCode.NO_SERVER_ENTITLEMENTS to ErrorType.PlayerError))

        /**
         * The five storage-related download codes get 4008 to 4012 in the System domain, where all
         * five reuse the 4008 texts. AV_MARKETPLACE_CHANGE and NO_SERVER_ENTITLEMENTS get 5033 and
         * 5034 in Generic, which use the 5002 texts.
         */
        private val downloadErrorCodeToErrorCodeMap: HashMap<DownloadErrorCode, Int> =
                Preconditions2.checkFullKeyMapping(DownloadErrorCode::class.java, hashMapOf(
                DownloadErrorCode.AV_MARKETPLACE_CHANGE to 5033,
                DownloadErrorCode.DISK_FULL to 4008,
                DownloadErrorCode.EXTERNAL_DISK_FULL to 4009,
                DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE to 4010,
                DownloadErrorCode.INTERNAL_DISK_FULL to 4011,
                DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE to 4012,
                DownloadErrorCode.NO_SERVER_ENTITLEMENTS to 5034))

        /**
         * Service errors are ContentError except for INVALID_GEO_IP, LOWER_TIER_CONCURRENCY_LIMIT
         * and LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED, which are PlayerError.
         */
        private val serviceErrorCodeToErrorTypeMap: HashMap<ServiceErrorCode, ErrorType> =
                Preconditions2.checkFullKeyMapping(ServiceErrorCode::class.java, hashMapOf(
                ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR to ErrorType.ContentError,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED to ErrorType.ContentError,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD to ErrorType.ContentError,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE to ErrorType.ContentError,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL to ErrorType.ContentError,
                ServiceErrorCode.GAME_BLACKOUT to ErrorType.ContentError,
                ServiceErrorCode.HTTP_PROXY_ERROR to ErrorType.ContentError,
                ServiceErrorCode.INVALID_GEO_IP to ErrorType.PlayerError,
                ServiceErrorCode.LOWER_TIER_CONCURRENCY_LIMIT to ErrorType.PlayerError,
                ServiceErrorCode.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED to ErrorType.PlayerError,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS to ErrorType.ContentError,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME to ErrorType.ContentError,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE to ErrorType.ContentError,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL to ErrorType.ContentError,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION to ErrorType.ContentError,
                ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS to ErrorType.ContentError,
                ServiceErrorCode.SERVICE_ERROR to ErrorType.ContentError,
                ServiceErrorCode.TEMPORARILY_UNAVAILABLE to ErrorType.ContentError,
                ServiceErrorCode.URL_ERROR to ErrorType.ContentError,
                ServiceErrorCode.MISSING_PLAYBACK_ENVELOPE to ErrorType.ContentError,
                ServiceErrorCode.EXPIRED_PLAYBACK_ENVELOPE to ErrorType.ContentError,
                ServiceErrorCode.INVALID_PLAYBACK_ENVELOPE to ErrorType.ContentError,
                ServiceErrorCode.DEVICE_LIMIT_REACHED to ErrorType.ContentError))

        /**
         * Service numbers do not follow enum order. HTTP_PROXY_ERROR gets 4006 (System, its own
         * 4006 texts) and INVALID_GEO_IP gets 5006 (its own 5006 texts). 5012 to 5017 use the 5001
         * texts, while 5035 to 5048 plus 5050 use the 5002 texts. Entry order inside hashMapOf has
         * no effect, which is why DEVICE_LIMIT_REACHED 5050 can be listed before SERVICE_ERROR
         * 5014.
         */
        private val serviceErrorCodeToErrorCodeMap: HashMap<ServiceErrorCode, Int> =
                Preconditions2.checkFullKeyMapping(ServiceErrorCode::class.java, hashMapOf(
                ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR to 5012,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED to 5035,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD to 5036,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE to 5037,
                ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL to 5038,
                ServiceErrorCode.GAME_BLACKOUT to 5039,
                ServiceErrorCode.HTTP_PROXY_ERROR to 4006,
                ServiceErrorCode.INVALID_GEO_IP to 5006,
                ServiceErrorCode.LOWER_TIER_CONCURRENCY_LIMIT to 5040,
                ServiceErrorCode.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED to 5041,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS to 5042,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME to 5043,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE to 5044,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL to 5045,
                ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION to 5046,
                ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS to 5047,
                ServiceErrorCode.DEVICE_LIMIT_REACHED to 5050,
                ServiceErrorCode.SERVICE_ERROR to 5014,
                ServiceErrorCode.TEMPORARILY_UNAVAILABLE to 5048,
                ServiceErrorCode.URL_ERROR to 5013,
                ServiceErrorCode.MISSING_PLAYBACK_ENVELOPE to 5015,
                ServiceErrorCode.EXPIRED_PLAYBACK_ENVELOPE to 5016,
                ServiceErrorCode.INVALID_PLAYBACK_ENVELOPE to 5017))

        /**
         * DRM errors are split between the two types. For example, LICENSE_EXPIRED,
         * LICENSE_PARSING_FAILURE and DRM_SCHEME_NOT_SUPPORTED are ContentError.
         * LICENSE_OPEN_SESSION_FAILURE, every LICENSE_SERVICE_CALL value and every
         * SOFTWARE_PLAYREADY value are PlayerError. Among the PLAYREADY values, DRMNOTINIT and
         * LICENSENOTFOUND are ContentError, while HDCPFAIL, INVALIDARG and CIPHERNOTINITIALIZED
         * are PlayerError.
         */
        private val drmErrorCodeToErrorTypeMap: HashMap<DrmErrorCode, ErrorType> =
                Preconditions2.checkFullKeyMapping(DrmErrorCode::class.java, hashMapOf(
                DrmErrorCode.DRM_AUTO_RESET to ErrorType.PlayerError,
                DrmErrorCode.DRM_FIELD_PROVISIONING_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.DRM_FRAMEWORK_BUSY to ErrorType.PlayerError,
                DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED to ErrorType.ContentError,
                DrmErrorCode.DRM_SYSTEM_NEEDS_RESET to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_DELETE_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_ERROR to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK to ErrorType.ContentError,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK to ErrorType.ContentError,
                DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_GET_RIGHTS_NULL to ErrorType.ContentError,
                DrmErrorCode.LICENSE_INVALID_HEADER to ErrorType.ContentError,
                DrmErrorCode.LICENSE_INVALID_KEY_COUNT to ErrorType.ContentError,
                DrmErrorCode.LICENSE_INVALID_TYPE to ErrorType.ContentError,
                DrmErrorCode.LICENSE_MALFORMED_RIGHTS_MAP to ErrorType.ContentError,
                DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE to ErrorType.ContentError,
                DrmErrorCode.LICENSE_MISSING_USER_ID to ErrorType.ContentError,
                DrmErrorCode.LICENSE_OFFER_UNAVAILABLE to ErrorType.ContentError,
                DrmErrorCode.LICENSE_OPEN_SESSION_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_PARSING_FAILURE to ErrorType.ContentError,
                DrmErrorCode.LICENSE_PLAYBACK_NOT_ALLOWED to ErrorType.ContentError,
                DrmErrorCode.LICENSE_PROCESS_RESPONSE_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_PROCESS_RESPONSE_TIMEOUT to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_QUERY_RIGHTS_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_DEGRADED to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_DENIED to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_ERROR to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_MALFORMED_RESPONSE to ErrorType.PlayerError,
                DrmErrorCode.LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED to ErrorType.PlayerError,
                DrmErrorCode.MISSING_OFFLINE_KEY_ID to ErrorType.ContentError,
                DrmErrorCode.NO_LICENSE_AVAILABLE to ErrorType.ContentError,
                DrmErrorCode.OFFLINE_LICENSE_MISSING to ErrorType.ContentError,
                DrmErrorCode.ONLINE_LICENSE_MISSING to ErrorType.ContentError,
                DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED to ErrorType.PlayerError,
                DrmErrorCode.PLAYREADY_DRMNOTINIT to ErrorType.ContentError,
                DrmErrorCode.PLAYREADY_HDCPFAIL to ErrorType.PlayerError,
                DrmErrorCode.PLAYREADY_INVALIDARG to ErrorType.PlayerError,
                DrmErrorCode.PLAYREADY_LICENSENOTFOUND to ErrorType.ContentError,
                DrmErrorCode.SOFTWARE_PLAYREADY_INIT_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW to ErrorType.PlayerError,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT to ErrorType.PlayerError,
                DrmErrorCode.SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE to ErrorType.PlayerError,
                DrmErrorCode.SYSTEM_CLOCK_ERROR to ErrorType.PlayerError,
                DrmErrorCode.UNKNOWN_PLAYREADY_ERROR to ErrorType.PlayerError))

        /**
         * Most DRM values map into 3004 to 3046, which all share the 3001 texts. DRM_AUTO_RESET
         * 3001, LICENSE_MISMATCH_IN_SERVER_RESPONSE 3002 and PLAYREADY_HDCPFAIL 3003 have their
         * own texts. PLAYREADY_DRMNOTINIT 3050 and SOFTWARE_PLAYREADY_INIT_FAILURE 3051 use the
         * 3002 texts. MISSING_OFFLINE_KEY_ID 5049 leaves the DRM range for Generic, and
         * SYSTEM_CLOCK_ERROR 4001 goes to System.
         */
        private val drmErrorCodeToErrorCodeMap: HashMap<DrmErrorCode, Int> =
                Preconditions2.checkFullKeyMapping(DrmErrorCode::class.java, hashMapOf(
                DrmErrorCode.DRM_AUTO_RESET to 3001,
                DrmErrorCode.DRM_FIELD_PROVISIONING_FAILURE to 3004,
                DrmErrorCode.DRM_FRAMEWORK_BUSY to 3005,
                DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED to 3006,
                DrmErrorCode.DRM_SYSTEM_NEEDS_RESET to 3007,
                DrmErrorCode.LICENSE_DELETE_FAILURE to 3008,
                DrmErrorCode.LICENSE_ERROR to 3009,
                DrmErrorCode.LICENSE_EXPIRED to 3010,
                DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK to 3011,
                DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK to 3012,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL to 3013,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK to 3014,
                DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK to 3015,
                DrmErrorCode.LICENSE_GENERATE_CHALLENGE_FAILURE to 3016,
                DrmErrorCode.LICENSE_GET_RIGHTS_NULL to 3017,
                DrmErrorCode.LICENSE_INVALID_HEADER to 3018,
                DrmErrorCode.LICENSE_INVALID_KEY_COUNT to 3019,
                DrmErrorCode.LICENSE_INVALID_TYPE to 3020,
                DrmErrorCode.LICENSE_MALFORMED_RIGHTS_MAP to 3021,
                DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE to 3002,
                DrmErrorCode.LICENSE_MISSING_USER_ID to 3022,
                DrmErrorCode.LICENSE_OFFER_UNAVAILABLE to 3023,
                DrmErrorCode.LICENSE_OPEN_SESSION_FAILURE to 3024,
                DrmErrorCode.LICENSE_PARSING_FAILURE to 3025,
                DrmErrorCode.LICENSE_PLAYBACK_NOT_ALLOWED to 3026,
                DrmErrorCode.LICENSE_PROCESS_RESPONSE_FAILURE to 3027,
                DrmErrorCode.LICENSE_PROCESS_RESPONSE_TIMEOUT to 3028,
                DrmErrorCode.LICENSE_QUERY_RIGHTS_FAILURE to 3029,
                DrmErrorCode.LICENSE_SERVICE_CALL_DEGRADED to 3030,
                DrmErrorCode.LICENSE_SERVICE_CALL_DENIED to 3031,
                DrmErrorCode.LICENSE_SERVICE_CALL_ERROR to 3032,
                DrmErrorCode.LICENSE_SERVICE_CALL_FAILURE to 3033,
                DrmErrorCode.LICENSE_SERVICE_CALL_MALFORMED_RESPONSE to 3034,
                DrmErrorCode.LICENSE_SERVICE_CALL_STREAMING_NOT_OWNED to 3035,
                DrmErrorCode.MISSING_OFFLINE_KEY_ID to 5049,
                DrmErrorCode.NO_LICENSE_AVAILABLE to 3036,
                DrmErrorCode.OFFLINE_LICENSE_MISSING to 3037,
                DrmErrorCode.ONLINE_LICENSE_MISSING to 3038,
                DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED to 3039,
                DrmErrorCode.PLAYREADY_DRMNOTINIT to 3050,
                DrmErrorCode.PLAYREADY_HDCPFAIL to 3003,
                DrmErrorCode.PLAYREADY_INVALIDARG to 3040,
                DrmErrorCode.PLAYREADY_LICENSENOTFOUND to 3041,
                DrmErrorCode.SOFTWARE_PLAYREADY_INIT_FAILURE to 3051,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE to 3042,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_BUFFER_OVERFLOW to 3043,
                DrmErrorCode.SOFTWARE_PLAYREADY_NATIVE_LIB_TIMEOUT to 3044,
                DrmErrorCode.SOFTWARE_PLAYREADY_SESSION_CREATE_FAILURE to 3045,
                DrmErrorCode.SYSTEM_CLOCK_ERROR to 4001,
                DrmErrorCode.UNKNOWN_PLAYREADY_ERROR to 3046))

        /**
         * Standard errors are ContentError for CDN, content, the three decryption failures,
         * missing file, manifest, network, not entitled, overlapping fragment and sample problems.
         * Every other standard value, including DATA_CONNECTION_UNAVAILABLE, is PlayerError.
         */
        private val standardErrorCodeToErrorTypeMap: HashMap<StandardErrorCode, ErrorType> =
                Preconditions2.checkFullKeyMapping(StandardErrorCode::class.java, hashMapOf(
                StandardErrorCode.AD_ERROR to ErrorType.PlayerError,
                StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR to ErrorType.PlayerError,
                StandardErrorCode.AUTO_EVAL_CANARY_FAILURE to ErrorType.PlayerError,
                StandardErrorCode.AUTO_EVAL_POOR_PLAYER_PERFORMANCE to ErrorType.PlayerError,
                StandardErrorCode.CDN_ERROR to ErrorType.ContentError,
                StandardErrorCode.CONTENT_ERROR to ErrorType.ContentError,
                StandardErrorCode.DATA_CONNECTION_UNAVAILABLE to ErrorType.PlayerError,
                StandardErrorCode.DECRYPTION_FAILURE to ErrorType.ContentError,
                StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY to ErrorType.ContentError,
                StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY to ErrorType.ContentError,
                StandardErrorCode.DEVICE_REBOOT_REQUIRED to ErrorType.PlayerError,
                StandardErrorCode.DISK_FULL to ErrorType.PlayerError,
                StandardErrorCode.DISK_IO_ERROR to ErrorType.PlayerError,
                StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to ErrorType.PlayerError,
                StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR to ErrorType.PlayerError,
                StandardErrorCode.FILE_MISSING to ErrorType.ContentError,
                StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR to ErrorType.PlayerError,
                StandardErrorCode.INSUFFICIENT_DISK_SPACE to ErrorType.PlayerError,
                StandardErrorCode.LOW_MEMORY_ERROR to ErrorType.PlayerError,
                StandardErrorCode.MANIFEST_ERROR to ErrorType.ContentError,
                StandardErrorCode.MEDIA_EJECTED to ErrorType.PlayerError,
                StandardErrorCode.MEDIA_EXCEPTION to ErrorType.PlayerError,
                StandardErrorCode.MEMORY_ACCESS_ERROR to ErrorType.PlayerError,
                StandardErrorCode.NATIVE_PLAYBACK_ERROR to ErrorType.PlayerError,
                StandardErrorCode.NETWORK_ERROR to ErrorType.ContentError,
                StandardErrorCode.NOT_ENTITLED to ErrorType.ContentError,
                StandardErrorCode.OVERLAPPING_FRAGMENT to ErrorType.ContentError,
                StandardErrorCode.PLAYBACK_RENDERER_ERROR to ErrorType.PlayerError,
                StandardErrorCode.PREPARE_FAILED_CACHE_FULL to ErrorType.PlayerError,
                StandardErrorCode.PREPARE_FAILED_LOCK_NOT_HELD to ErrorType.PlayerError,
                StandardErrorCode.SAMPLE_ERROR to ErrorType.ContentError,
                StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to ErrorType.PlayerError,
                StandardErrorCode.UNKNOWN_ERROR to ErrorType.PlayerError))

        /**
         * Standard numbers spread across four domains. CDN_ERROR 1002, DATA_CONNECTION_UNAVAILABLE
         * 1003 and NETWORK_ERROR 1004 are Network, with 1003 and 1004 reusing the 1002 texts.
         * Decryption 3047 to 3049, DEVICE_REBOOT_REQUIRED 3052 and LOW_MEMORY_ERROR 3053 are
         * ContentProtection. The disk, media-ejected, auto-eval and DOWNLOAD_UNKNOWN_ERROR codes
         * are 40xx System, and the rest are 50xx Generic.
         */
        private val standardErrorCodeToErrorCodeMap: HashMap<StandardErrorCode, Int> =
                Preconditions2.checkFullKeyMapping(StandardErrorCode::class.java, hashMapOf(
                StandardErrorCode.AD_ERROR to 5018,
                StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR to 5003,
                StandardErrorCode.AUTO_EVAL_CANARY_FAILURE to 4015,
                StandardErrorCode.AUTO_EVAL_POOR_PLAYER_PERFORMANCE to 4016,
                StandardErrorCode.CDN_ERROR to 1002,
                StandardErrorCode.CONTENT_ERROR to 5019,
                StandardErrorCode.DATA_CONNECTION_UNAVAILABLE to 1003,
                StandardErrorCode.DECRYPTION_FAILURE to 3047,
                StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY to 3048,
                StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY to 3049,
                StandardErrorCode.DEVICE_REBOOT_REQUIRED to 3052,
                StandardErrorCode.DISK_FULL to 4008,
                StandardErrorCode.DISK_IO_ERROR to 4017,
                StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to 5020,
                StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR to 4013,
                StandardErrorCode.FILE_MISSING to 5004,
                StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR to 5021,
                StandardErrorCode.INSUFFICIENT_DISK_SPACE to 4014,
                StandardErrorCode.LOW_MEMORY_ERROR to 3053,
                StandardErrorCode.MANIFEST_ERROR to 5022,
                StandardErrorCode.MEDIA_EJECTED to 4007,
                StandardErrorCode.MEDIA_EXCEPTION to 5023,
                StandardErrorCode.MEMORY_ACCESS_ERROR to 5024,
                StandardErrorCode.NATIVE_PLAYBACK_ERROR to 5025,
                StandardErrorCode.NETWORK_ERROR to 1004,
                StandardErrorCode.NOT_ENTITLED to 5002,
                StandardErrorCode.OVERLAPPING_FRAGMENT to 5026,
                StandardErrorCode.PLAYBACK_RENDERER_ERROR to 5027,
                StandardErrorCode.PREPARE_FAILED_CACHE_FULL to 5028,
                StandardErrorCode.PREPARE_FAILED_LOCK_NOT_HELD to 5029,
                StandardErrorCode.SAMPLE_ERROR to 5030,
                StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT to 5031,
                StandardErrorCode.UNKNOWN_ERROR to 5032))


        /**
         * Sye has a single value, EXIT_MIDSTREAM, typed PlayerError. Unlike the enum maps above,
         * this map and its partner are built without Preconditions2.checkFullKeyMapping. The
         * putAll calls in the init block only compile because SyeMediaErrorCodeExtra is a
         * MediaErrorCode.
         */
        private val syeErrorCodeToErrorTypeMap: HashMap<SyeMediaErrorCodeExtra, ErrorType> = hashMapOf(
                SyeMediaErrorCodeExtra.EXIT_MIDSTREAM to ErrorType.PlayerError)

        /**
         * EXIT_MIDSTREAM becomes 7001, the only number in the Sye section of the info table.
         */
        private val syeErrorCodeToErrorCodeMap: HashMap<SyeMediaErrorCodeExtra, Int> = hashMapOf(
                SyeMediaErrorCodeExtra.EXIT_MIDSTREAM to 7001)

        /**
         * Built from values(), so every PlaylistErrorCode, including any new value, is typed
         * PlaylistError without editing a list here.
         */
        private val playlistErrorToErrorTypeMap = PlaylistFeatureImpl.PlaylistErrorCode.values()
                .associate { error: PlaylistFeatureImpl.PlaylistErrorCode -> error to ErrorType.PlaylistError }

        /**
         * Each playlist value supplies its own number property as its code. That number must also
         * be a key of the info table, which holds 6001 to 6004. Otherwise constructing an error
         * for that value throws IllegalArgumentException in getErrorCodeInfo.
         */
        private val playlistErrorToErrorCodeMap = PlaylistFeatureImpl.PlaylistErrorCode.values()
                .associate { error: PlaylistFeatureImpl.PlaylistErrorCode -> error to error.number }

        /**
         * Merges the per-family maps, so it must stay after all of them because companion
         * initializers and init blocks run in source order. Keys from different enum classes are
         * never equal, so families cannot collide. ImmutableMap.Builder.build throws
         * IllegalArgumentException if the same key is put twice, which would fail class
         * initialization.
         */
        init {
            // Combined enum-to-ErrorType lookup. The constructor's precondition requires the
            // resolved code to be a key here. Any MediaErrorCode from an enum not merged in this
            // block is therefore rejected with IllegalArgumentException.
            errorToErrorTypeMap = ImmutableMap.builder<MediaErrorCode, ErrorType>()
                    .putAll(downloadExecutionErrorCodeToErrorTypeMap)
                    .putAll(downloadErrorCodeToErrorTypeMap)
                    .putAll(serviceErrorCodeToErrorTypeMap)
                    .putAll(drmErrorCodeToErrorTypeMap)
                    .putAll(standardErrorCodeToErrorTypeMap)
                    .putAll(playlistErrorToErrorTypeMap)
                    .putAll(syeErrorCodeToErrorTypeMap)
                    .build()

            // Combined enum-to-number lookup, built from the same seven families in the same order
            // as the type map. Two enum values may share a number here, though no enum key appears
            // twice.
            mediaErrorCodeToErrorCodeMap = ImmutableMap.builder<MediaErrorCode, Int>()
                    .putAll(downloadExecutionErrorCodeToErrorCodeMap)
                    .putAll(downloadErrorCodeToErrorCodeMap)
                    .putAll(serviceErrorCodeToErrorCodeMap)
                    .putAll(drmErrorCodeToErrorCodeMap)
                    .putAll(standardErrorCodeToErrorCodeMap)
                    .putAll(playlistErrorToErrorCodeMap)
                    .putAll(syeErrorCodeToErrorCodeMap)
                    .build()
        }
    }

    /**
     * Builds the per-instance info table, then derives every val from the resolved code. The table
     * assignment has to come first because getErrorCodeInfo reads it.
     */
    init {
        // Keys are numeric codes grouped by domain, and many numbers share one description and
        // message pair. For example, 1003 and 1004 reuse the 1002 resources, and 5007 through 5032
        // reuse 5001. hashMapOf keeps the last pair for a repeated key, so a duplicated number
        // would replace the earlier entry rather than fail.
        errorCodeToErrorCodeInfoMap = hashMapOf(
                /* ErrorDomain.Network */
                Pair(1001, Triple(ErrorDomain.Network, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1001)),
                Pair(1002, Triple(ErrorDomain.Network, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1002)),
                Pair(1003, Triple(ErrorDomain.Network, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1002)),
                Pair(1004, Triple(ErrorDomain.Network, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_1002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_1002)),

                /* ErrorDomain.ContentProtection */
                Pair(3001, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3002, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002)),
                Pair(3003, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3003, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3003)),
                Pair(3004, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3005, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3006, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3007, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3008, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3009, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3010, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3011, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3012, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3013, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3014, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3015, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3016, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3017, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3018, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3019, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3020, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3021, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3022, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3023, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3024, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3025, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3026, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3027, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3028, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3029, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3030, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3031, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3032, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3033, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3034, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3035, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3036, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3037, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3038, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3039, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3040, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3041, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3042, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3043, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3044, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3045, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3046, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3047, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3048, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),
                Pair(3049, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3001)),

                Pair(3050, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002)),
                Pair(3051, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002)),
                Pair(3052, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002)),
                Pair(3053, Triple(ErrorDomain.ContentProtection, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_3002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_3002)),

                /* ErrorDomain.System */
                Pair(4001, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4001)),
                Pair(4002, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4002)),
                Pair(4003, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4003, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4003)),
                Pair(4006, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4006, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4006)),
                Pair(4007, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4007, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4007)),
                Pair(4008, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4009, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4010, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4011, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4012, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4013, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4014, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4008, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4008)),
                Pair(4015, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4001)),
                Pair(4016, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4001)),
                Pair(4017, Triple(ErrorDomain.System, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_4001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_4001)),

                /* ErrorDomain.Generic */
                Pair(5001, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5002, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5003, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5003, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5003)),
                Pair(5004, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5004, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5004)),
                Pair(5005, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5005, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5005)),
                Pair(5006, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5006, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5006)),
                Pair(5007, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5008, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5009, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5010, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5011, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5012, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5013, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5014, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5015, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5016, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5017, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5018, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5019, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5020, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5021, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5022, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5023, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5024, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5025, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5026, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5027, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5028, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5029, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5030, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5031, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5032, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5001)),
                Pair(5033, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5034, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5035, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5036, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5037, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5038, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5039, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5040, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5041, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5042, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5043, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5044, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5045, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5046, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5047, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5050, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5048, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),
                Pair(5049, Triple(ErrorDomain.Generic, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_5002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_5002)),

                /* Playlist */
                Pair(6001, Triple(ErrorDomain.Playlist, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_6001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_6001)),
                Pair(6002, Triple(ErrorDomain.Playlist, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_6002, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_6002)),
                Pair(6003, Triple(ErrorDomain.Playlist, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_6003, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_6003)),
                Pair(6004, Triple(ErrorDomain.Playlist, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_6004, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_6004)),

                /* SYE */
                Pair(7001, Triple(ErrorDomain.Sye, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_DESCRIPTION_7001, R.string.AV_MOBILE_ANDROID_PLAYER_ERROR_MESSAGE_7001))
        )

        // A null code is treated as StandardErrorCode.PLAYBACK_RENDERER_ERROR. Traced through the
        // maps, that gives number 5027, the Generic domain, the 5001 description and message, and
        // ErrorType.PlayerError.
        val resolvedErrorCode = code ?: StandardErrorCode.PLAYBACK_RENDERER_ERROR
        // Guava checkArgument throws IllegalArgumentException for a MediaErrorCode missing from
        // the merged type map, before any instance field derived from the code is set.
        Preconditions.checkArgument(errorToErrorTypeMap.containsKey(resolvedErrorCode))
        // Looks up the number for the resolved enum value. The 5001 default applies only to a code
        // present in the type map but absent from the number map, and 5001 has its own Generic
        // entry in the table. Example: DrmErrorCode.PLAYREADY_HDCPFAIL gives 3003.
        errorCode = mediaErrorCodeToErrorCodeMap.getOrElse(resolvedErrorCode) { 5001 }

        // Must run after the table assignment above. It throws IllegalArgumentException if the
        // number has no table entry. For 3003 it returns (ContentProtection, DESCRIPTION_3003,
        // MESSAGE_3003).
        val errorCodeInfo = getErrorCodeInfo(errorCode)
        // Unpacks the triple in its fixed order: domain first, then description resource id, then
        // message resource id.
        errorDomain = errorCodeInfo.first
        errorDescription = errorCodeInfo.second
        errorMessage = errorCodeInfo.third

        // The type comes from the enum value, not from the number. For PLAYREADY_HDCPFAIL it is
        // PlayerError, even though its domain is ContentProtection.
        errorType = errorToErrorTypeMap[resolvedErrorCode] ?: ErrorType.PlayerError

        // Context.getString resolves the resource id against the Context's current configuration
        // and throws Resources.NotFoundException for an id that does not exist. These two calls
        // come last so the texts match the final errorDescription and errorMessage ids.
        errorDescriptionText = context.getString(errorDescription)
        errorMessageText = context.getString(errorMessage)
    }

    // Describes the error by its code, domain and resolved texts
    override fun toString() =
            "PlaybackError(errorCode=$errorCode, errorDomain=$errorDomain, " +
                    "errorDescriptionText='$errorDescriptionText', errorMessageText='$errorMessageText')"
}
