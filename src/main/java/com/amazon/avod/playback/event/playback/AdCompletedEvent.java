/*
 * Marker with no data; its arrival alone tells listeners an ad clip has ended.
 */
package com.amazon.avod.playback.event.playback;

/**
 * Posted when a server-inserted ad clip completes.
 */
public class AdCompletedEvent {
    public AdCompletedEvent() {
    }
}
