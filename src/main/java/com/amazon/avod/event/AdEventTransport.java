/*
 * Names a single-threaded event dispatcher AdEventTransport; all dispatch behavior is inherited.
 */
package com.amazon.avod.event;

import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher;

public class AdEventTransport extends SingleThreadedEventDispatcher {
    public AdEventTransport() {
        super("AdEventTransport");
    }
}
