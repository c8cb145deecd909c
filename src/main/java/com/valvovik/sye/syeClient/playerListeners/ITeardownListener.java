/*
 * SyePlayer fires it after the native player is destroyed.
 */
package com.valvovik.sye.syeClient.playerListeners;

/**
 * Called once when the player is torn down.
 */
public interface ITeardownListener {
    void onTeardown();
}
