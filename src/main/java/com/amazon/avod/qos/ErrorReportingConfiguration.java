/*
 * Maps a media error to an integer severity for error reporting. getSeverityFor checks four things
 * in order. First come the configured non-fatal HTTP codes, then a fixed override table keyed by
 * the error's external code, then the same table for a wrapped MediaException cause. Last is a
 * fallback of 3 when the error is fatal to playback and 2 otherwise. The HTTP code set is parsed
 * from configuration on first use and cached on the shared config instance.
 */
package com.amazon.avod.qos;

import amazon.android.config.ConfigurationValue;

import android.util.Log;

import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public class ErrorReportingConfiguration {
    /**
     * Built once in the static block: 4 for an unavailable data connection and 3 for every other
     * entry.
     */
    public static final ImmutableMap<MediaErrorCode, Integer> SEVERITY_OVERRIDES;

    static {
        ImmutableMap.Builder<MediaErrorCode, Integer> builder = new ImmutableMap.Builder<>();

        builder.put(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE, 4);
        builder.put(StandardErrorCode.DISK_FULL, 3);

        builder.put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS, 3);
        builder.put(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS, 3);
        builder.put(ServiceErrorCode.INVALID_GEO_IP, 3);

        builder.put(DrmErrorCode.LICENSE_EXPIRED, 3);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, 3);
        builder.put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, 3);

        builder.put(DrmErrorCode.PLAYREADY_HDCPFAIL, 3);

        SEVERITY_OVERRIDES = builder.build();
    }

    /**
     * Get the severity representative of a {@link MediaException}.
     *
     * @param mediaException  The error we want a severity for.
     * @param isPlaybackFatal Whether it's fatal to playback or not.
     * @param httpCode        The HTTP code in the error.
     *
     * @return The error severity as an integer.
     */
    public int getSeverityFor(@Nonnull final MediaException mediaException,
                              final boolean isPlaybackFatal,
                              final int httpCode) {
        // Shared singleton, so the cache written below is seen by every later call.
        ErrorReportingConfig config = ErrorReportingConfig.SingletonHolder.INSTANCE;
        // Parse the configured HTTP codes once and cache them
        if (config.mCachedNonFatalHttpCodes == null) {
            final Set<String> nonFatalHttpCodes = config.mNonFatalHttpCodes.getValue();
            final Set<Integer> cachedNonFatalHttpCodes = new HashSet<>();

            // The try wraps the whole loop, so the first entry that is not an integer ends
            // parsing. Codes parsed before it are kept, and later ones are skipped.
            try {
                for (final String code : nonFatalHttpCodes) {
                    cachedNonFatalHttpCodes.add(Integer.parseInt(code));
                }
            } catch (final NumberFormatException e) {
                Log.wtf("ErrorReportingConfig", e);
            }

            // Stored even when partial or empty, so the configuration value is parsed only on the
            // first call while the field stays null.
            config.mCachedNonFatalHttpCodes = cachedNonFatalHttpCodes;
        }
        // Checked before any override. With the default set {"260"}, an httpCode of 260 gives 3
        // whatever the error code.
        if (config.mCachedNonFatalHttpCodes.contains(httpCode)) {
            return 3;
        }

        // The lookup key is the external code of the error, not the error code itself.
        Integer severityOverride = SEVERITY_OVERRIDES.get(mediaException.getErrorCode().getExternalCode());
        if (severityOverride != null) {
            return severityOverride;
        }

        // if the MediaException has a MediaException as a cause (i.e. the Android wrapping native exceptions case) see
        // if there is an override for that
        final Throwable cause = mediaException.getCause();
        // Only one level of cause is checked. A cause wrapped deeper is not looked at.
        if (cause != null && cause instanceof MediaException) {
            severityOverride = SEVERITY_OVERRIDES.get(((MediaException)cause).getErrorCode().getExternalCode());
            if (severityOverride != null) {
                return severityOverride;
            }
        }

        // Example: an unlisted error with no matching cause and httpCode 500 gives 3 when fatal
        // and 2 otherwise.
        return isPlaybackFatal ? 3 : 2;
    }

    public static class ErrorReportingConfig extends MediaConfigBase {
        /**
         * Parsed as semicolon-separated strings, defaulting to the single code "260".
         */
        public final ConfigurationValue<Set<String>> mNonFatalHttpCodes =
                        newSemicolonDelimitedStringSetConfigurationValue("playback_nonFatalHttpCodes", new String[]{"260"});

        public final ConfigurationValue<Boolean> mShouldDedupeFatalErrorEvents =
                        newBooleanConfigValue("playback_dedupeFatalQosErrorEvents", true);

        /**
         * Null until the first getSeverityFor call fills it from mNonFatalHttpCodes.
         */
        public Set<Integer> mCachedNonFatalHttpCodes;

        public static class SingletonHolder {
            public static ErrorReportingConfig INSTANCE = new ErrorReportingConfig();

            private SingletonHolder() { }
        }
    }
}
