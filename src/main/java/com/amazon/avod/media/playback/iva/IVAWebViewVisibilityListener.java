package com.amazon.avod.media.playback.iva;

/**
 * Identifies the interactive ad whose web view the player shows or hides, so that a request to
 * hide it can be matched with the request that showed it.
 */
public interface IVAWebViewVisibilityListener {
}
