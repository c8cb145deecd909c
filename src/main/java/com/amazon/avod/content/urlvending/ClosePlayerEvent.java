package com.amazon.avod.content.urlvending;

/**
 * Signals that player must be closed.
 */
public class ClosePlayerEvent {
}
