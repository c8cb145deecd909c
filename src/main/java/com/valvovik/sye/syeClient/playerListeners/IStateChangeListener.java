/*
 * Receives the old and the new state; SyePlayer stores the new one before notifying.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;

/**
 * Player state transitions.
 */
public interface IStateChangeListener {
    void onStateChange(SyePlayerState from, SyePlayerState to);
}
