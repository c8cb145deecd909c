/*
 * Lists the areas that a playback error can be classed under.
 */
package com.amazon.video.sdk.player.error;

/**
 * Error domain.
 */
public enum ErrorDomain {
  Network,
  ContentProtection,
  System,
  Generic,
  Playlist,
  Sye
}
