/*
 * Holds a fixed name, "Unnamed" by default, that toString prints after the runtime class's simple
 * name, as in PlaybackControllerContext(Unnamed).
 */
package com.amazon.video.sdk.avod.playbackclient.control.states;

public class PlaybackControllerContext {

    public final String mName;

    public PlaybackControllerContext() {
        mName = "Unnamed";
    }

    public String toString() {
        return getClass().getSimpleName() + "(" + mName + ")";
    }

    public PlaybackControllerContext(String mName) {
        this.mName = mName;
    }
}
