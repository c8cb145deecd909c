/*
 * Implements TrickplayManager with a startCaching call that returns at once and does nothing.
 */
package com.amazon.avod.playback.sye.trickplay;

public class NoOpTrickplayManager implements TrickplayManager {

    @Override
    public void startCaching() {

    }
}
