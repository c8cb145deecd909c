package com.amazon.avod.qahooks;

/**
 * Marker for observers of pages that have been fully loaded.
 */
public interface QaEventObservers$PageLoadEventObserver {
}
