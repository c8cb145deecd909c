package com.amazon.avod.qahooks;

/**
 * Marker for observers of events that represent an instant when a new screen has loaded.
 */
public interface QaEventObservers$ScreenChangeEventObserver {
}
