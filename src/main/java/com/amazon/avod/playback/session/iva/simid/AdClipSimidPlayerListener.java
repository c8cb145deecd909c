/*
 * Callbacks through which the JavaScript bridge reads a clip's timing and state and hands it fatal
 * errors, tracking URLs and start requests.
 */
package com.amazon.avod.playback.session.iva.simid;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.media.playback.iva.IVAWebViewVisibilityListener;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener for a SIMID creative clip handled by {@link AdClipSimidPlayer}.
 */
public interface AdClipSimidPlayerListener {
    /**
     * @return the start time of the ad.
     */
    double getAdStartTime();

    /**
     * Sent to the creative as the media duration in media-state responses.
     */
    double getAdDuration();

    /**
     * Report a fatal error with its {@link IVAErrorCode} and message.
     */
    void reportFatalError(IVAErrorCode ivaErrorCode, String errorMessage);

    /**
     * showWebView only shows the WebView while this returns PLAYING.
     */
    @Nonnull AdClipSimidState getAdClipSimidState();

    /**
     * Return the current time relative to the creative.
     */
    double getAdRelativeCurrentTime();

    /**
     * Passed to the player when the container asks to show the WebView.
     */
    @Nonnull IVAWebViewVisibilityListener getWebviewVisibilityListener();

    /**
     * Report tracking urls to player.
     */
    void reportTrackers(@Nonnull List<URL> urls);

    /**
     * Start a creative whose start was delayed.
     */
    void startDelayedCreative();

    /**
     * Set {@link AdClipSimidPlayer} State.
     */
    void setAdClipSimidState(AdClipSimidState adClipSimidState);

}
