/*
 * A single-threaded dispatcher whose only addition is the name it passes to its base class.
 */
package com.amazon.avod.event;

import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher;

/**
 * The event bus of a playback session: playback events (start, buffering, errors, ad events)
 * are posted here and handed to the registered handlers on its own thread.
 */
public class PlaybackEventTransport extends SingleThreadedEventDispatcher {
    public PlaybackEventTransport() {
        // Everything else comes from SingleThreadedEventDispatcher; this class only supplies the
        // name.
        super("PlaybackEventTransport");
    }
}
