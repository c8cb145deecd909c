/*
 * Stream kinds used by the heuristics code, with fixed values: video 0, audio 1, subtitle 2.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum HeuristicsStreamType {
    Video(0),
    Audio(1),
    Subtitle(2);
    
    public final int mValue;

    private HeuristicsStreamType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
