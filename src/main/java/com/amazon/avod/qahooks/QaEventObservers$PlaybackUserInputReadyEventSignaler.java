package com.amazon.avod.qahooks;

/**
 * Marker for classes signalling that playback user input is ready.
 */
public interface QaEventObservers$PlaybackUserInputReadyEventSignaler {
}
