/*
 * Decides whether playback resources are fetched through the PRS v2 service and holds the settings
 * for that path: supported material types, streaming technologies, timeouts, response overrides
 * and feature flags. The gate methods all start with isPrsV2CallEnabled. They then test whether
 * the content type, mapped to a VideoMaterialType, is in the configured supported set.
 * translateStringSetToEnumSet rebuilds that set from strings each time it is called. Some keys are
 * registered in instance initializer blocks without being kept in fields. Those blocks and the
 * field initializers run in source order while the single SingletonHolder instance is built.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.playbackresourcev2.PlayableLiveManifestTypes;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.player.PlaybackEnvelope;

import com.amazon.avod.util.DLog;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Config class used for enabling and disabling the new PlaybackResourcesV2Service call
 */
public class PlaybackResourcesV2Config extends MediaConfigBase {
    public final ConfigurationValue<Boolean> mIsPrsV2CallEnabled = newBooleanConfigValue("playbackResourcesV2_isPrsV2CallEnabled", true);

    public final ConfigurationValue<Boolean> mIsPrsV2CallEnabledInBeta = newBooleanConfigValue("playbackResourcesV2_isPrsV2CallEnabledBeta", true);

    {
        // These values are created but not kept by this class
        newBooleanConfigValue("playbackResourcesV2_isPrsV2ForClientResourcesEnabled", true);
        newBooleanConfigValue("playbackResourcesV2_isPrsV2ForClientResourcesEnabledInBeta", true);
        newBooleanConfigValue("playbackResourcesV2_isPlaybackEnvelopeBorgTransformEnabled", false);
        newBooleanConfigValue("playbackResourcesV2_isVDSMPlaybackEnvelopeFetchStateEnabled", false);
    }

    /**
     * The entries are enum constant names stored as strings. The default lists only LiveStreaming,
     * so other material types fail every gate until this set is changed. The names must match
     * VideoMaterialType constants exactly.
     */
    public final ConfigurationValue<Set<String>> mVideoMaterialTypeSupportSet =
            newSemicolonDelimitedStringSetConfigurationValue("playbackResourcesV2_videoMaterialTypeSupportSet",
                    new String[]{VideoMaterialType.LiveStreaming.toString()});

    {
        newSemicolonDelimitedStringSetConfigurationValue("playbackResourcesV2_notSupportDaiErrorTypeNameSet",
                new String[]{"FALLBACK_MIDSTREAM"});
    }

    /**
     * The default list holds the single entry "DASH".
     */
    public final ConfigurationValue<List<String>> mSupportedStreamingTechnologies =
            newSemicolonDelimitedStringListConfigurationValue("playbackResourcesV2_supportedStreamingTechnologies", new String[]{"DASH"});

    public final ConfigurationValue<String> mHdcpLevelForNoHdcpInputDevice =
            newStringConfigValue("playbackResourcesV2_hdcpLevelForNoHdcpInputDevice", "2.3");

    public final ConfigurationValue<String> mDefaultDashBitrateAdaptation =
            newStringConfigValue("playbackResourcesV2_defaultDashBitrateAdaptation", "CBR");

    /**
     * The default is one comma-separated string held as a single value, not as a set or list.
     */
    public final ConfigurationValue<String> mLiveManifestCapabilities =
            newStringConfigValue("playbackResourcesV2_liveManifestCapabilities", "patternTemplate,accumulating,live");

    public final ConfigurationValue<Boolean> mIsHFREnabled =
            newBooleanConfigValue("playbackResourcesV2_isHFREnabled", false);

    public final ConfigurationValue<Boolean> mIsPreparingStateValidationPathEnabled =
            newBooleanConfigValue("playbackResourcesV2_isPreparingStateValidationPathEnabled", true);

    public final ConfigurationValue<Boolean> mShouldCallPRSV1ForUnsupportedResources =
            newBooleanConfigValue("playbackResourcesV2_shouldCallPRSV1ForUnsupportedResources", true);

    /**
     * Entries are Resource constant names. The default holds only SubtitlePresets.
     */
    public final ConfigurationValue<Set<String>> mPRSV2UnsupportedResourceSet =
            newSemicolonDelimitedStringSetConfigurationValue("playbackResourcesV2_unsupportedResourceSet",
                    new String[]{Resource.SubtitlePresets.name()});

    /**
     * The v1 wait defaults to 1,000 ms and the v2 wait below to 20,000 ms, so by default the v1
     * timeout is 20 times shorter.
     */
    public final ConfigurationValue<Long> mPRSV1ExecutorTimeoutMilliseconds =
            newLongConfigValue("playbackResourcesV2_v1ExecutorTimeoutMilliseconds", 1_000L);

    public final ConfigurationValue<Long> mPRSV2ExecutorTimeoutMilliseconds =
            newLongConfigValue("playbackResourcesV2_v2ExecutorTimeoutMilliseconds", 20_000L);

    public final ConfigurationValue<Boolean> mIsPRSv2ResponseOverrideEnabled =
            newBooleanConfigValue("playbackResourcesV2_isPRSv2ResponseOverrideEnabled", false);

    public final ConfigurationValue<String> mPRSv2ResponseOverrideFilepath =
            newStringConfigValue("playbackResourcesV2_PRSv2ResponseOverrideFilepath", "");

    public final ConfigurationValue<Boolean> mIsSoftwareVersionEnabledForSye =
            newBooleanConfigValue("playbackResourcesV2_isSoftwareVersionEnabledForSye", true);

    public final ConfigurationValue<Boolean> mShouldParseLiveLookbackMetadata =
            newBooleanConfigValue("playbackResourcesV2_shouldParseLiveLookbackMetadata", true);

    /**
     * Built directly with the JSON value type, the typed default DEFAULT_INSTANCE and a dedicated
     * Parser. It binds to the SERVER config editor obtained from the ConfigRegistry singleton, so
     * that registry must be reachable when this object is constructed.
     */
    public final JacksonJsonConfigurationValue<PlayableLiveManifestTypes> mPRSv2PlayableLiveManifestTypes =
            new JacksonJsonConfigurationValue<>("playbackResourcesV2_playableLiveManifestTypes",
                    PlayableLiveManifestTypes.DEFAULT_INSTANCE,
                    PlayableLiveManifestTypes.class,
                    ConfigRegistry.SingletonHolder.sInstance.getConfigEditor(ConfigType.SERVER),
                    new PlayableLiveManifestTypes.Parser());

    public final ConfigurationValue<Boolean> mShouldRequestAuditPingResourcesFromPRS =
            newBooleanConfigValue("playbackResourcesV2_mShouldRequestAuditPingResourcesFromPRS", true);

    public final ConfigurationValue<Boolean> mIsCookieConsentEnabled =
            newBooleanConfigValue("playbackResourcesV2_isCookieConsentEnabled", true);

    public final ConfigurationValue<Boolean> mShouldRequestLivePlaybackUrlsInClientPRSCall =
            newBooleanConfigValue("playbackResourcesV2_shouldRequestLivePlaybackUrlsInClientPRSCall", false);

    public final ConfigurationValue<Boolean> mShouldRequestLivePlaybackUrlsInClientPRSCallInBeta =
            newBooleanConfigValue("playbackResourcesV2_shouldRequestLivePlaybackUrlsInClientPRSCallInBeta", true);

    public final ConfigurationValue<Boolean> mShouldRequestLivePlaybackUrlsInClientPRSCallWeblab =
            newBooleanConfigValue("playbackResourcesV2_shouldRequestLivePlaybackUrlsInClientPRSCallWeblab", false);

    public final ConfigurationValue<Boolean> mIsDAITrickplaySupported =
            newBooleanConfigValue("playbackResourcesV2_isDAITrickplaySupported", false);

    public final ConfigurationValue<Boolean> mIsDAITrickplaySupportedInBeta =
            newBooleanConfigValue("playbackResourcesV2_isDAITrickplaySupportedInBeta", true);

    public final ConfigurationValue<Boolean> mIsDAITrickplayWeblabEnabled =
            newBooleanConfigValue("playbackResourcesV2_isDAITrickplayWeblabEnabled", true);

    public final ConfigurationValue<Boolean> mIsDAITrickplayTosEnabled =
            newBooleanConfigValue("playbackResourcesV2_isDAITrickplayTosEnabled", true);

    public final ConfigurationValue<Boolean> mShouldReportResourceLevelErrorToREX =
            newBooleanConfigValue("playbackResourcesV2_shouldReportResourceLevelErrorToREX", true);

    /**
     * Same lazy holder idiom: INSTANCE is built once, on first access, and getInstance returns it.
     */
    public static final class SingletonHolder {
        public static final PlaybackResourcesV2Config INSTANCE = new PlaybackResourcesV2Config();

        private SingletonHolder() {
        }
    }

    public static PlaybackResourcesV2Config getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public long getPRSV1ExecutorTimeoutMilliseconds() {
        return mPRSV1ExecutorTimeoutMilliseconds.getValue();
    }

    public long getPRSV2ExecutorTimeoutMilliseconds() {
        return mPRSV2ExecutorTimeoutMilliseconds.getValue();
    }

    /**
     * @return the constants of {@code enumClass} named in the configured set; unknown names are
     * logged and left out
     */
    public <E extends Enum<E>> Set<E> translateStringSetToEnumSet(final Class<E> enumClass,
            final ConfigurationValue<Set<String>> configValue) {
        // Starts empty. Because EnumSet holds each constant at most once, duplicate names in the
        // config collapse to one entry.
        final Set<E> result = EnumSet.noneOf(enumClass);
        // The config value is read on every call, so a changed setting takes effect at the next
        // call.
        for (final String name : configValue.getValue()) {
            try {
                // Enum.valueOf matches constant names exactly, case included. A null entry would
                // throw NullPointerException, which this catch does not cover.
                result.add(Enum.valueOf(enumClass, name));
            } catch (final IllegalArgumentException e) {
                // An unknown name is logged and skipped rather than failing the whole set. For
                // example, entries "LiveStreaming" and "Foo" yield {LiveStreaming} plus one
                // warning.
                DLog.warnf("Unknown %s in config: %s", enumClass.getSimpleName(), name);
            }
        }
        return result;
    }

    public Set<VideoMaterialType> getSupportedVideoMaterialTypes() {
        return translateStringSetToEnumSet(VideoMaterialType.class, mVideoMaterialTypeSupportSet);
    }

    /**
     * Checks whether the PRS v2 call is enabled.
     */
    public boolean isPrsV2CallEnabled() {
        // Only the main flag decides the result.
        if (mIsPrsV2CallEnabled.getValue()) {
            return true;
        }

        // The beta config in use is a no-op, so the beta flag alone never enables the call
        return false;
    }

    /**
     * Checks whether the PRS v2 service should be called.
     */
    public boolean shouldCallPrsV2Service(final PlaybackEnvelope playbackEnvelope,
            final ContentType contentType) {
        // The conditions short-circuit left to right, so the supported set is built only when the
        // call is enabled. A null playbackEnvelope still yields false, but only after the set
        // lookup has run.
        return isPrsV2CallEnabled()
                && getSupportedVideoMaterialTypes().contains(VideoMaterialTypeUtils.fromPlayersContentType(contentType))
                && playbackEnvelope != null;
    }

    /**
     * Checks whether we should report the PRS request type.
     */
    public boolean shouldReportPrsRequestType(final ContentType contentType) {
        // Uses the same first two checks as shouldCallPrsV2Service but does not require an
        // envelope.
        return isPrsV2CallEnabled()
                && getSupportedVideoMaterialTypes().contains(VideoMaterialTypeUtils.fromPlayersContentType(contentType));
    }

    /**
     * Checks whether we should report resource level error to REX.
     */
    public boolean shouldReportResourceLevelErrorToREX(final ContentType contentType) {
        // Adds mShouldReportResourceLevelErrorToREX, true by default, as a third condition after
        // the enable and material-type checks.
        return isPrsV2CallEnabled()
                && getSupportedVideoMaterialTypes().contains(VideoMaterialTypeUtils.fromPlayersContentType(contentType))
                && mShouldReportResourceLevelErrorToREX.getValue();
    }
}
