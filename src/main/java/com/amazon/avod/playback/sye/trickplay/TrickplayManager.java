/*
 * Declares one operation, startCaching, which takes no arguments and returns nothing.
 */
package com.amazon.avod.playback.sye.trickplay;

public interface TrickplayManager {

    void startCaching();
}
