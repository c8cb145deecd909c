/*
 * Static registry that maps QA hook action strings to the QATestFeature classes handling them,
 * built once when the class loads. A singleton, created on first access to its holder, also
 * captures whether the app mode supports QA and keeps the shared PlaybackQASettings. The map
 * stores classes, not instances, so whoever looks up an entry must create the handler.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.content.QATriggerManifestSimulation;
import com.amazon.avod.drm.QATriggerDrmLicensingFailure;
import com.amazon.avod.media.downloadservice.internal.QATriggerPlaybackBuffer;
import com.amazon.avod.media.events.AloysiusEventHolder;
import com.amazon.avod.media.service.QATriggerManifestAcquisitionFailure;
import com.amazon.avod.media.service.QATriggerPRSError;
import com.amazon.avod.playback.player.QATriggerPlaybackFatal;
import com.amazon.avod.playback.sye.QATriggerSyePlayer;
import com.google.common.collect.ImmutableMap;

/**
 * Maps QA hook actions to the playback test features and triggers that handle them.
 */
public class PlaybackQAHookInitializer {
    /**
     * ImmutableMap.Builder.build throws on a repeated key, so each action string below must be
     * unique, or class initialization fails.
     */
    public static final ImmutableMap<String, Class<? extends QATestFeature>> PLAYBACK_FEATURE_ACTION_MAP;

    static {
        final ImmutableMap.Builder<String, Class<? extends QATestFeature>> builder =
                new ImmutableMap.Builder<>();
        builder.put("com.amazon.avod.ALOYSIUS_EVENTS", AloysiusEventHolder.class);
        builder.put("com.amazon.avod.player.TRIGGER_BUFFER", QATriggerPlaybackBuffer.class);
        builder.put("com.amazon.avod.player.TRIGGER_FATAL", QATriggerPlaybackFatal.class);
        builder.put("com.amazon.avod.player.TRIGGER_PRS_ERROR", QATriggerPRSError.class);
        builder.put(
                "com.amazon.avod.drm.TRIGGER_DRM_LICENSING_FAILURE",
                QATriggerDrmLicensingFailure.class
        );
        builder.put(
                "com.amazon.avod.player.TRIGGER_MANIFEST_ACQUISITION_FAILURE",
                QATriggerManifestAcquisitionFailure.class
        );
        // Keys are whole strings, and not all of them carry the com.amazon.avod.player prefix, so
        // a lookup must use the exact text shown.
        builder.put("com.amazon.avod.FAIL_OVER", QAFailoverFeature.class);
        builder.put("com.amazon.avod.PROFILER", QAProfilerFeature.class);
        builder.put("com.amazon.avod.SYE_PLAYER", QATriggerSyePlayer.class);
        builder.put(
                "com.amazon.avod.TRIGGER_MANIFEST_SIMULATION",
                QATriggerManifestSimulation.class
        );
        PLAYBACK_FEATURE_ACTION_MAP = builder.build();
    }

    public final boolean mIsConfigurationAllowed;
    public final PlaybackQASettings mPlaybackQASettings;

    /**
     * Implements the Initialization-on-demand pattern
     */
    public static class SingletonHolder {
        public static final PlaybackQAHookInitializer INSTANCE = new PlaybackQAHookInitializer();

        private SingletonHolder() {}
    }

    /**
     * Both values are read once at construction. mIsConfigurationAllowed is a copied boolean, so
     * later app-mode changes do not affect it. Building this instance also forces the QaSettings
     * and PlaybackQASettings singletons into existence.
     */
    private PlaybackQAHookInitializer() {
        mIsConfigurationAllowed = QaSettings.SingletonHolder.INSTANCE.mAppMode.mSupportsQa;
        mPlaybackQASettings = PlaybackQASettings.SingletonHolder.INSTANCE;
    }
}
