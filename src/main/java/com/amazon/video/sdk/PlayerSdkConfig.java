package com.amazon.video.sdk;

import android.content.Context;

import com.amazon.video.sdk.content.LocalContentManagerConfig;
import com.amazon.video.sdk.player.HdcpLevelProvider;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;

/**
 * Contains the configuration necessary to create and use the PlayerSdk
 */
public interface PlayerSdkConfig {

    /**
     * Android Context
     * @see Context
     */
    Context getContext();

    /**
     * Device Id of the device the player is running on
     */
    String getDeviceId();

    /**
     * Device Type Id of the player
     */
    String getDeviceTypeId();

    /**
     * Route of the device
     */
    String getRoute();

    /**
     * Auth context
     * @see AuthContext
     */
    AuthContext getAuthContext();

    /**
     * Ad config provider
     * @see AdConfigProvider
     */
    AdConfigProvider getAdConfigProvider();

    /**
     * Playback envelope validator
     * @see PlaybackEnvelopeValidator
     */
    PlaybackEnvelopeValidator getPlaybackEnvelopeValidator();

    /**
     * Local content manager config
     * @see LocalContentManagerConfig
     */
    LocalContentManagerConfig getLocalContentManagerConfig();

    /**
     * Hdcp level provider
     * @see HdcpLevelProvider
     */
    HdcpLevelProvider getHdcpLevelProvider();

    /**
     * Renderer DRM flags
     * @see RendererDrmFlag
     * @return a bit field configured by those flags
     */
    int getRendererDrmFlags();

    /**
     * This holds no members. The private constructor means the only instance is the one in
     * $$INSTANCE.
     */
    final class Companion {
        public static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
}
