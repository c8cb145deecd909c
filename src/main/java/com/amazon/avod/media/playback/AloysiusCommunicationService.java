/*
 * Holds one AdEventTransport per instance and returns it from getEventTransport; because the
 * constructor is private, the shown code creates only SingletonHolder.INSTANCE.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.event.AdEventTransport;

/**
 * Implementation of {@link com.amazon.avod.media.playback.QOSCommunicationService} backed by an
 * {@link AdEventTransport}.
 */
public class AloysiusCommunicationService implements QOSCommunicationService {

    public AdEventTransport mAdEventTransport = new AdEventTransport();


    @Override
    public AdEventTransport getEventTransport() {
        return mAdEventTransport;
    }



    /**
     * The JVM creates INSTANCE once, when SingletonHolder is first accessed, not when the outer
     * class loads.
     */
    public static class SingletonHolder {
        public static final AloysiusCommunicationService INSTANCE
                = new AloysiusCommunicationService();
    }

    private AloysiusCommunicationService() {
    }
}
