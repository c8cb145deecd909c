package com.amazon.video.sdk.player;

import android.view.Surface;
import android.view.ViewGroup;

/**
 * Configuration for surface to be rendered.
 */
public interface RenderingConfig {
    /**
     * Companion object.
     */
    final class Companion {
        /**
         * The only instance, since the constructor is private. The class declares no members.
         */
        public static final Companion $$INSTANCE = new Companion();

        private Companion() { }
    }

    /**
     * Playback surface to be rendered.
     * @return surface to render on, or null
     */
    Surface getPlaybackSurface();

    /**
     * scenarios to handle surface of player.
     * @return mode
     */
    SurfaceHandlingMode getSurfaceHandlingMode();

    /**
     * system UI flags related to player surface.
     * @return bitfield of desired system UI flags
     */
    int getSystemUiFlags();

    /**
     * An optional view group that is the parent for the player surface view.
     * @return null or a specified view group.
     */
    ViewGroup getParentView();

    /**
     * Player.isVideoTrackRecreationSupported reports whether the player side supports this
     * behaviour.
     */
    boolean getEnableVideoTrackRecreation();

    /**
     * Returns IVAConfig as declared here.
     */
    IVAConfig getIvaConfig();
}
