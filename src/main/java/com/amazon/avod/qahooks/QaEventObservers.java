/*
 * Groups three empty marker interfaces for QA hook roles with one logging observer class that
 * implements all three. Code that expects any of the roles can take the same observer instance,
 * and the marker interfaces add no methods to implement.
 */
package com.amazon.avod.qahooks;

public class QaEventObservers {

    /**
     * Implements all three marker interfaces, so one instance can serve in any of those roles.
     */
    public static class LoggingEventObserver implements PageLoadEventObserver,
            ScreenChangeEventObserver, PlaybackUserInputReadyEventSignaler {

        public LoggingEventObserver(final String eventName) {
        }

    }

    /**
     * Marker for observers of pages that have been fully loaded.
     */
    public interface PageLoadEventObserver {
    }

    /**
     * Marker for classes signalling that playback user input is ready.
     */
    public interface PlaybackUserInputReadyEventSignaler {
    }

    /**
     * Marker for observers of events that represent an instant when a new screen has loaded.
     */
    public interface ScreenChangeEventObserver {
    }
}
