/*
 * Pairs each reason an interactive creative ends with a fixed number and text; getCode returns the
 * number, so PLAYER_INITIATED gives 3.
 */
package com.amazon.avod.playback.session.iva.simid.message;

/**
 * Why an interactive-ad creative is ended, with the SIMID code and text sent to it.
 */
public enum EndCreativeCode {
    USER_INITIATED(1, "The user ended the ad"),
    AUTO_CLOSE(2, "The ad media completed"),
    PLAYER_INITIATED(3, "The player ended the ad");

    public final int mCode;
    public final String mDescription;

    EndCreativeCode(final int code, final String description) {
        mCode = code;
        mDescription = description;
    }

    public int getCode() {
        return mCode;
    }
}
