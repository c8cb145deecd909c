/*
 * Kinds of fragment download passed to startDownload, each with a fixed integer value from 0 to 2.
 */
package com.amazon.avod.content.dash.quality.heuristic;

public enum FragmentType {
    DEFAULT(0),
    BASELINE(1),
    UPGRADE(2);
    
    public final int mValue;

    private FragmentType(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return this.mValue;
    }
}
