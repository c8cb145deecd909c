package com.amazon.video.sdk.player;

/**
 * Surface Handling Modes for playback configuration params.
 *
 * SurfaceHandlingMode is used in {@link RenderingConfig}
 */
public enum SurfaceHandlingMode {
  /**
   * Sdk will pick view to render video from view hierarchy provided within {@link RenderingConfig#getParentView()}.
   */
  CREATE,

  /**
   * Sdk will attach to provided surface, i.e. from {@link RenderingConfig#getPlaybackSurface()}
   */
  ATTACH,

  /**
   * Sdk will not render any video, it will only play audio
   */
  AUDIO_ONLY,
}
