/*
 * Both members are nullable, so an implementation may supply either, both or neither.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.media.playback.iva.IVAClientRequestHandler

/**
 * Settings for interactive ads.
 */
interface IVAConfig {
    val webViewProvider: IVAWebViewProvider?

    val requestCallbacks: IVAClientRequestHandler?
}
