/*
 * The frontend callbacks fire only when SyePlayer parses the frontend JSON into non-null info.
 * Streaming errors carry just an error and a message.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.status.SyeFrontendInfo;

/**
 * Frontend contact and streaming problems of a player.
 */
public interface IStatusListener {
    void onFrontendError(SyePlayerError error, SyeFrontendInfo frontendInfo, String message);

    void onFrontendSuccess(SyeFrontendInfo frontendInfo);

    void onStreamingError(SyePlayerError error, String message);
}
