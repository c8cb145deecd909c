/*
 * Declares the calls a SIMID creative running in a WebView can make into the player, each exposed
 * to JavaScript through @JavascriptInterface. Every method except reportTracking has a default
 * body that answers with the JSON reject payload from simidMethodNotSupported, so an implementer
 * overrides only the requests it actually handles. reportTracking has no default, so each
 * implementation must supply it. Every call takes string arguments from JavaScript and returns a
 * String, which on the default path is serialized JSON.
 */
package com.amazon.avod.playback.session.iva.simid;

import android.webkit.JavascriptInterface;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.media.playback.iva.IVAClientRejectResponse;

import javax.annotation.Nonnull;

public interface CreativeToPlayerSimidApi {
    @JavascriptInterface
    default @Nonnull String clickThru(@Nonnull final String id, @Nonnull final String url) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String collapseNonlinear(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String expandNonlinear(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestChangeAdDuration(@Nonnull final String id, @Nonnull final String duration) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestChangeVolume(@Nonnull final String id, @Nonnull final String volume) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestExitFullscreen(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestFullscreen(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestNavigation(@Nonnull final String id, @Nonnull final String data) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestResize(@Nonnull final String id, @Nonnull final String size) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestSkip(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    @JavascriptInterface
    default @Nonnull String requestStop(@Nonnull final String id) {
        return simidMethodNotSupported();
    }

    /**
     * The only abstract method here; note its parameter order is data then id, while the other
     * two-argument calls take id first.
     */
    @JavascriptInterface
    @Nonnull
    String reportTracking(@Nonnull final String data, @Nonnull final String id);

    /**
     * Builds the shared rejection payload by pairing the SIMID_METHOD_NOT_SUPPORTED_BY_PLAYER code
     * with that code's own message and serializing both to JSON; a new response object is built on
     * each call.
     */
    static @Nonnull String simidMethodNotSupported() {
        final IVAErrorCode errorCode = IVAErrorCode.SIMID_METHOD_NOT_SUPPORTED_BY_PLAYER;
        return new IVAClientRejectResponse(errorCode, errorCode.mErrorMessage).toJsonString();
    }
}
