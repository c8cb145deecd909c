package com.amazon.avod.qahooks;

/**
 * Implements all three marker interfaces, so one instance can serve in any of those roles.
 */
public class QaEventObservers$LoggingEventObserver implements QaEventObservers$PageLoadEventObserver,
        QaEventObservers$ScreenChangeEventObserver, QaEventObservers$PlaybackUserInputReadyEventSignaler {

    public QaEventObservers$LoggingEventObserver(final String eventName) {
    }

}
