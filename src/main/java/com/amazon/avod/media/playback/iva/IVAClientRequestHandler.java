package com.amazon.avod.media.playback.iva;

/**
 * Handles IVA client requests against the player.
 */
public interface IVAClientRequestHandler {

    /**
     * Handles playing asset.
     *
     * @return true if play was successful
     */
    boolean requestPlay();

    /**
     * Handles pausing asset.
     *
     * @return true if pause was successful
     */
    boolean requestPause();


    /**
     * Returns fullscreen state of the Player.
     *
     * @return true if player is fullscreen false if it is not.
     */
    boolean getMediaStateIsPlayerFullscreen();

    /**
     * Returns paused state of the Player.
     *
     * @return true if player is paused false if it is not.
     */
    boolean getMediaStateIsPlayerPaused();

    /**
     * Returns muted state of the Player.
     *
     * @return true if player is muted false if it is not.
     */
    boolean getMediaStateIsPlayerMuted();

    /**
     * Returns ended state of the Player.
     *
     * @return true if player is ended false if it is not.
     */
    boolean getMediaStateIsPlayerEnded();

    /**
     * Returns Player Volume
     *
     * @return volume of the Player.
     */
    float getMediaStatePlayerVolume();

    /**
     * Shows the IVA webview.
     *
     * @param iVAWebViewVisibilityListener listener for webview visibility changes.
     */
    void showWebview(final IVAWebViewVisibilityListener iVAWebViewVisibilityListener);

    /**
     * Hides the IVA webview.
     * @param iVAWebViewVisibilityListener listener for webview visibility changes.
     * @param atAdTimeUnMute whether the webview is hidden during ad time.
     */
    void hideWebview(final IVAWebViewVisibilityListener iVAWebViewVisibilityListener, final boolean atAdTimeUnMute);

    /**
     * Reports PMET Metrics
     * @param metric to be sent to PMET
     */
    void reportCounterMetric(String metric);
}
