package com.amazon.avod.playback;

/** Exception occurs when player is not in correct state to perform requested action*/
public class IllegalPlayerStateException extends Exception {

    /**
     * Checked exception: callers must catch or declare it.
     */
    public IllegalPlayerStateException(final String message) {
        super(message);
    }

}
