/*
 * Playback states used by the heuristics code, each carrying a fixed integer value from 0 to 3.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum HeuristicsPlaybackState {
    Playing(0),
    NotPlaying(1),
    Seeking(2),
    Buffering(3);
    
    public final int mValue;

    private HeuristicsPlaybackState(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
