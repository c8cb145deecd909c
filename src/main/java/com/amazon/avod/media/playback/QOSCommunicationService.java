package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;

/**
 * Supplies the AdEventTransport through which QoS data is sent.
 */
public interface QOSCommunicationService {

    /**
     * Return a transport to which QoS data should be communicated.
     */
    public AdEventTransport getEventTransport();
}
