/*
 * Holds three boolean switches for the secure renderer, each a named configuration value that
 * defaults to false; a single shared instance exposes them through getters.
 */
package com.amazon.avod.playback.renderer.tate;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Server tunables of the native secure (OMX IL) renderer.
 */
public final class OMXILRendererConfig extends MediaConfigBase {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final OMXILRendererConfig INSTANCE = new OMXILRendererConfig();

    /**
     * The strings are the configuration keys; renaming one reads a different setting, which then
     * sits at the false default unless that key is set.
     */
    private final ConfigurationValue<Boolean> mIsLongLivedAIVPlayEnabled =
            newBooleanConfigValue("omxil_isLongLivedRendererEnabled", false);
    private final ConfigurationValue<Boolean> mSendClearContentToSecurePath =
            newBooleanConfigValue("omxil_sendClearContentToSecurePath", false);
    private final ConfigurationValue<Boolean> mSendClearInterstitialsToSecurePath =
            newBooleanConfigValue("omxil_sendClearInterstitialsToSecurePath", false);

    private OMXILRendererConfig() {
    }

    /**
     * @return whether one native renderer instance is kept across playbacks
     */
    public boolean isLongLivedAIVPlayEnabled() {
        return mIsLongLivedAIVPlayEnabled.getValue();
    }

    /**
     * @return whether clear samples are sent down the secure path as clear-text encrypted samples
     */
    public boolean getSendClearContentToSecurePath() {
        // The class keeps no copy of the values; each getter asks its ConfigurationValue.
        return mSendClearContentToSecurePath.getValue();
    }

    /**
     * @return whether clear interstitials of encrypted content take the secure path
     */
    public boolean shouldSendClearIntersititalsToSecurePath() {
        return mSendClearInterstitialsToSecurePath.getValue();
    }
}
