/*
 * Stream request behaviours, each carrying an explicit integer code returned by getValue rather
 * than relying on its ordinal.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum StreamBehavior {
    DEFAULT(0),
    
    DUAL_REQUEST(1);
    
    public final int mValue;
    
    StreamBehavior(final int value) {
        mValue = value;
    }
    
    public int getValue() {
        return mValue;
    }
}
