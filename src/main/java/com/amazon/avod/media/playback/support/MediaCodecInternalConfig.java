package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for the media package describing tunneled playback support per codec.
 */
public class MediaCodecInternalConfig extends ConfigBase {
    /**
     * Splits entries in the stored value, e.g. "video/avc:UNINITIALIZED,video/hevc:ANALYZED_TRUE".
     */
    private static final String ELEMENT_SPLITTER = ",";
    /**
     * Splits each entry into mime type and state. The state must be a CodecSupport constant name,
     * or the whole mapping fails to parse.
     */
    private static final String KEY_VALUE_SPLITTER = ":";

    private ConfigurationValue<Map<String, String>> mDeviceTunneledPlaybackSupport;

    private MediaCodecInternalConfig() {
        super("com.amazon.avod.media.playback.support");
        // Both default codecs start as UNINITIALIZED, so the first query for either asks for
        // device analysis.
        mDeviceTunneledPlaybackSupport = newStringMapConfigValue("playback_deviceTunneledPlaybackSupport",
            "video/avc:UNINITIALIZED,video/hevc:UNINITIALIZED", ELEMENT_SPLITTER, KEY_VALUE_SPLITTER, ConfigType.INTERNAL);
    }

    /**
     * Returns the MediaCodecInternalConfig singleton.
     *
     * @return An MediaCodecInternalConfig object.
     */
    public static MediaCodecInternalConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The instance is built on the first getInstance() call. JVM class initialization makes that
     * construction happen exactly once across threads.
     */
    public static final class SingletonHolder {
        private static final MediaCodecInternalConfig INSTANCE = new MediaCodecInternalConfig();

        private SingletonHolder() {
        }
    }

    @Nullable
    private Map<String, CodecSupport> getCodecTunneledPlaybackMapping() {
        // Works on a snapshot so parsing sees one fixed set of entries.
        final Map<String, String> rawCodecTunneledPlaybackMapping = ImmutableMap.copyOf(mDeviceTunneledPlaybackSupport.getValue());
        try {
            final Map<String, CodecSupport> codecTunneledPlaybackMapping = new HashMap<>();
            for (final Map.Entry<String, String> mapEntry : rawCodecTunneledPlaybackMapping.entrySet()) {
                // valueOf is case-sensitive and throws on any unknown name. One bad entry discards
                // the whole mapping, not just that entry.
                codecTunneledPlaybackMapping.put(mapEntry.getKey(), CodecSupport.valueOf(mapEntry.getValue()));
            }
            return codecTunneledPlaybackMapping;
        } catch (final IllegalArgumentException e) {
            DLog.exceptionf(e, "invalid value for config key: playback_deviceTunneledPlaybackSupport");
            // Null means "unparsable". The public queries then fall back to their defaults, and an
            // update rewrites the stored map as empty.
            return null;
        }
    }

    /**
     * A null mapping writes an empty map, dropping every stored entry.
     */
    private void updateCodecTunneledPlaybackMapping(@Nullable final Map<String, CodecSupport> codecTunneledPlaybackMapping) {

        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();
        if (codecTunneledPlaybackMapping != null) {
            for (final Map.Entry<String, CodecSupport> mapEntry : codecTunneledPlaybackMapping.entrySet()) {
                // Stored as the constant name so valueOf can read it back.
                builder.put(mapEntry.getKey(), mapEntry.getValue().name());
            }
        }

        mDeviceTunneledPlaybackSupport.updateValue(builder.build());
    }

    /**
     * Returns whether tunneled playback is supported for a given mime type.
     *
     * @param mimeType The MimeType.
     * @return true if tunneled playback is suppored for the given mime type; false otherwise.
     */
    public boolean isTunneledPlaybackSupported(@Nonnull final String mimeType) {
        Preconditions.checkNotNull(mimeType, "mimeType");
        final Map<String, CodecSupport> codecTunneledPlaybackMapping = getCodecTunneledPlaybackMapping();
        // An unknown mime type or an unparsable config both report unsupported.
        if ((codecTunneledPlaybackMapping != null) && codecTunneledPlaybackMapping.containsKey(mimeType)) {
            return codecTunneledPlaybackMapping.get(mimeType).isTunneledPlaybackSupported();
        }
        return false;
    }

    /**
     * Returns whether device capabilities require for tunneled playback should be analyzed for the
     * given mime type.
     *
     * @param mimeType The MimeType.
     * @return true if device capability analysis is required for the given mime type; false otherwise.
     */
    public boolean shouldAnalyzeDeviceTunnelPlaybackSupport(@Nonnull final String mimeType) {
        Preconditions.checkNotNull(mimeType, "mimeType");
        final Map<String, CodecSupport> codecTunneledPlaybackMapping = getCodecTunneledPlaybackMapping();
        // An unknown mime type or an unparsable config both ask for analysis, so an unlisted codec
        // gets evaluated rather than assumed.
        if ((codecTunneledPlaybackMapping != null) && codecTunneledPlaybackMapping.containsKey(mimeType)) {
            return codecTunneledPlaybackMapping.get(mimeType).shouldAnalyzeDeviceSupport();
        }
        return true;
    }

    /**
     * Updates that tunnel playback support for the given mime type
     * @param mimeType The mime type.
     * @param codecSupport Whether tunnel playback is, analyzed and supported, or analyzed and unsupported.
     */
    public void updateCodecTunnelPlaybackSupport(@Nonnull final String mimeType, @Nonnull final CodecSupport codecSupport) {
        Preconditions.checkNotNull(mimeType, "mimeType");
        Preconditions.checkNotNull(codecSupport, "codecSupport");
        // Read, modify, then write back the whole map. If the current value is unparsable, the
        // given entry is not added and the stored map ends up empty.
        final Map<String, CodecSupport> codecTunneledPlaybackMapping = getCodecTunneledPlaybackMapping();
        if (codecTunneledPlaybackMapping != null) {
            codecTunneledPlaybackMapping.put(mimeType, codecSupport);
        }
        updateCodecTunneledPlaybackMapping(codecTunneledPlaybackMapping);
    }

    /**
     * Describes the analysis status and support for tunnel playback.
     */
    public enum CodecSupport
    {
        /**
         * Device capabilities require have not been analyzed.
         */
        UNINITIALIZED(true, false),
        /**
         * Analyzed and tunnel playback is not supported.
         */
        ANALYZED_FALSE(false, false),
        /**
         * Analyzed and tunnel playback is supported.
         */
        ANALYZED_TRUE(false, true);

        /**
         * UNINITIALIZED is the only state that requests analysis. Only ANALYZED_TRUE reports
         * support.
         */
        private final boolean mShouldAnalyzeDeviceSupport;
        private final boolean mIsTunneledPlaybackSupported;

        private CodecSupport(final boolean shouldAnalyzeDeviceSupport, final boolean isTunneledPlaybackSupported) {
            this.mShouldAnalyzeDeviceSupport = shouldAnalyzeDeviceSupport;
            this.mIsTunneledPlaybackSupported = isTunneledPlaybackSupported;
        }

        public boolean isTunneledPlaybackSupported() {
            return mIsTunneledPlaybackSupported;
        }

        public boolean shouldAnalyzeDeviceSupport() {
            return mShouldAnalyzeDeviceSupport;
        }
    }

}
