package com.amazon.avod.media.playback.iva;

/**
 * The answer sent back to an interactive ad's script for one of its requests.
 */
public abstract class IVAClientResponse {
    /**
     * @return the answer as the JSON text the script receives
     */
    public abstract String toJsonString();
}
