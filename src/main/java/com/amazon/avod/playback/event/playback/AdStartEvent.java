/*
 * Marker with no data; its arrival alone tells listeners an ad clip has begun.
 */
package com.amazon.avod.playback.event.playback;

/**
 * Posted when a server-inserted ad clip starts.
 */
public class AdStartEvent {
    public AdStartEvent() {
    }
}
