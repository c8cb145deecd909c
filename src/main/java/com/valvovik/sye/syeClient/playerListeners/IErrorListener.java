/*
 * The listener passed to SyePlayer's constructor is registered before any added later; retries
 * carry their count.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;

/**
 * Player errors: fatal ones, and ones the player retries by itself.
 */
public interface IErrorListener {
    void onError(SyePlayerError error, String message);

    void onErrorRetry(SyePlayerError error, String message, int retryCount);
}
