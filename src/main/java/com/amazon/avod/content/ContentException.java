/*
 * Models playback content failures as a MediaException that carries a ContentError, an optional
 * failover source, a status code, download statistics and a precache flag. ContentError maps each
 * internal failure to the external MediaErrorCode reported to callers, and falls back to a generic
 * content error when no code is given. The constructors differ only in which extra fields they
 * accept; the fields they omit become null, -1 or false.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ContentException extends MediaException {

    @Nullable
    public final String mFailoverSource;

    /**
     * -1 whenever the constructor used takes no status code.
     */
    public final int mStatusCode;
    @Nullable
    public final DownloadStatistics mDownloadStatistics;
    /**
     * Marks whether a given exception occurred on the precache thread.
     */
    public final boolean mIsPreCache;

    /**
     * Several internal errors share one external code; for example, MALFORMED_MANIFEST,
     * LIVE_STALE_MANIFEST and RETRY_STOP all surface as SERVICE_ERROR. Only the constant's name,
     * as used in toReportableString, tells them apart.
     */
    public static enum ContentError implements MediaInternalErrorCode {
        LICENSE_MISSING(DrmErrorCode.OFFLINE_LICENSE_MISSING),
        CDN_ERROR(StandardErrorCode.CDN_ERROR),
        NETWORK_ERROR(StandardErrorCode.NETWORK_ERROR),
        SERVICE_ERROR(ServiceErrorCode.SERVICE_ERROR),
        MALFORMED_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        LIVE_STALE_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        DISK_ERROR(StandardErrorCode.DISK_IO_ERROR),
        OVERLAPPING_FRAGMENT(StandardErrorCode.OVERLAPPING_FRAGMENT),
        LOW_MEMORY_ERROR(StandardErrorCode.LOW_MEMORY_ERROR),
        MEMORY_ACCESS_ERROR(StandardErrorCode.MEMORY_ACCESS_ERROR),
        DISK_FULL(StandardErrorCode.DISK_FULL),
        FILE_MISSING(StandardErrorCode.FILE_MISSING),
        INVALID_CONTENT_LENGTH(ServiceErrorCode.URL_ERROR),
        DOWNLOAD_NOT_OWNED(ServiceErrorCode.DOWNLOAD_NOT_OWNED),
        STREAMING_NOT_OWNED(ServiceErrorCode.SERVICE_ERROR),
        NO_AVAILABLE_ONLINE_STREAMS(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS),
        NO_AVAILABLE_DOWNLOAD_RIGHTS(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS),
        INVALID_GEO_IP(ServiceErrorCode.INVALID_GEO_IP),
        TEMPORARILY_UNAVAILABLE(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
        SERVICE_CALL_LOAD_SHED(ServiceErrorCode.SERVICE_ERROR),
        DATA_CONNECTION_UNAVAILABLE_ERROR(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),
        /**
         * The two constants without an argument use the no-argument constructor and so map to
         * StandardErrorCode.CONTENT_ERROR.
         */
        UNKNOWN_ERROR,
        SESSION_BEGIN_FAILED,
        CANNOT_GET_SAMPLE_ENCRYPTION_INFO(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_TOO_LARGE(StandardErrorCode.SAMPLE_ERROR),
        CANNOT_WRITE_ADAPTED_SAMPLE(StandardErrorCode.SAMPLE_ERROR),
        INVALID_BASE64_DATA(StandardErrorCode.DECRYPTION_FAILURE),
        UNKNOWN_AUDIO_TRACK(StandardErrorCode.MANIFEST_ERROR),
        ERROR_LOADING_NATIVE_LIBRARIES(StandardErrorCode.NATIVE_PLAYBACK_ERROR),
        FAILED_TO_PARSE_MANIFEST(StandardErrorCode.MANIFEST_ERROR),
        RETRY_STOP(ServiceErrorCode.SERVICE_ERROR),
        VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE(StandardErrorCode.SAMPLE_ERROR),
        HTTP_PROXY_ERROR(ServiceErrorCode.HTTP_PROXY_ERROR),
        GAME_BLACKOUT(ServiceErrorCode.GAME_BLACKOUT),
        CANNOT_GET_PROTECTION_HEADER(ServiceErrorCode.SERVICE_ERROR),
        HEURISTICS_CANCELLATION(StandardErrorCode.CONTENT_ERROR),
        LOWER_TIER_CONCURRENCY_LIMIT(ServiceErrorCode.LOWER_TIER_CONCURRENCY_LIMIT),
        LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED(ServiceErrorCode.LOWER_TIER_PRIME_DEVICE_NOT_AUTHORIZED),
        LIVE_SLOW_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        MANIFEST_TIMELINE_GAP(StandardErrorCode.MANIFEST_ERROR),
        DEVICE_LIMIT_REACHED(ServiceErrorCode.DEVICE_LIMIT_REACHED),
        ENTITLEMENT_CONFLICT(ServiceErrorCode.SERVICE_ERROR),
        MISSING_PLAYBACK_ENVELOPE(ServiceErrorCode.MISSING_PLAYBACK_ENVELOPE),
        EXPIRED_PLAYBACK_ENVELOPE(ServiceErrorCode.EXPIRED_PLAYBACK_ENVELOPE),
        INVALID_PLAYBACK_ENVELOPE(ServiceErrorCode.INVALID_PLAYBACK_ENVELOPE),
        ;

        @Nonnull
        public final MediaErrorCode mExternalError;

        private ContentError() {
            mExternalError = StandardErrorCode.CONTENT_ERROR;
        }

        private ContentError(@Nonnull final MediaErrorCode errorCode) {
            mExternalError = errorCode;
        }

        @Override
        public MediaErrorCode getExternalCode() {
            return mExternalError;
        }

        @Override
        public String toReportableString() {
            // Builds the report label from the constant name; for example, DISK_FULL yields
            // "ContentError:DISK_FULL".
            return String.format(Locale.US, "ContentError:%s", this.name());
        }
    }

    public ContentException(@Nonnull final ContentError errorCode,
                            @Nullable final String message,
                            @Nullable final Throwable cause,
                            @Nullable final URL url,
                            @Nullable final String failoverSource,
                            final int statusCode,
                            @Nullable final DownloadStatistics stats) {
        // Only this constructor records a failover source, status code and statistics, and it
        // always leaves the precache flag false.
        super(errorCode, message, cause, url);
        mFailoverSource = failoverSource;
        mStatusCode = statusCode;
        mDownloadStatistics = stats;
        mIsPreCache = false;
    }

    public ContentException(@Nonnull final ContentError errorCode,
                            @Nullable final String message,
                            @Nullable final Throwable cause,
                            @Nullable final URL url) {
        super(errorCode, message, cause, url);
        mFailoverSource = null;
        mStatusCode = -1;
        mDownloadStatistics = null;
        mIsPreCache = false;
    }

    /**
     * Together with the next constructor, this is the only way to mark a precache failure; neither
     * one takes a cause or URL.
     */
    public ContentException(@Nonnull final ContentError errorCode,
                            @Nullable final String message,
                            final boolean isPreCache) {
        super(errorCode, message, null, null);
        mFailoverSource = null;
        mStatusCode = -1;
        mDownloadStatistics = null;
        mIsPreCache = isPreCache;
    }

    public ContentException(@Nonnull final ContentError errorCode, final boolean isPreCache) {
        super(errorCode, null, null, null);
        mFailoverSource = null;
        mStatusCode = -1;
        mDownloadStatistics = null;
        mIsPreCache = isPreCache;
    }

    /**
     * Delegates with UNKNOWN_ERROR and no cause or URL, so the status code is -1 and the external
     * code is the default CONTENT_ERROR.
     */
    public ContentException(final String message) {
        this(ContentError.UNKNOWN_ERROR, message, null, null);
    }

    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public ContentError getErrorCode() {
        // Every constructor here passes a ContentError to the superclass, and this narrowing cast
        // relies on that.
        return (ContentError) super.getErrorCode();
    }

    @Override
    public final String toString() {
        // getUrl comes from the superclass and may be null; String.format then prints the word
        // null after "URL:".
        final URL url = getUrl();
        return String.format(Locale.US, "%s | URL: %s", super.toString(), url);
    }
}
