/*
 * Turns the renderer kind into the int the native side takes; SOFTWARE, with value 0, is the only
 * kind.
 */
package com.amazon.avod.playback.renderer.telvinex;

/**
 * Base type of the TelviNex renderer, passed to the native side as an int.
 */
public enum TelviNexRendererType {
    SOFTWARE(0);

    private final int mType;

    TelviNexRendererType(final int type) {
        mType = type;
    }

    public int getTypeAsInt() {
        return mType;
    }
}
