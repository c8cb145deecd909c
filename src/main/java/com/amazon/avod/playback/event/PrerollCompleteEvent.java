/*
 * Marker with no data; posting it alone signals that main content may begin.
 */
package com.amazon.avod.playback.event;

/**
 * Posted when the preroll ads have played (or there were none) and the main content can start.
 */
public class PrerollCompleteEvent {
    public PrerollCompleteEvent() {
    }
}
