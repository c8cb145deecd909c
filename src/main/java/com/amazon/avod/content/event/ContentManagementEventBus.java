/*
 * Passes ContentManagementEventBus to the dispatcher as its name; because it is single threaded,
 * handlers run one at a time, never in parallel.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.media.framework.event.SingleThreadedEventDispatcher;

/**
 * The event bus of a content session: content events (downloads, manifests, errors) are posted
 * here and handed to the registered handlers on its own thread.
 */
public class ContentManagementEventBus extends SingleThreadedEventDispatcher {
    public ContentManagementEventBus() {
        super("ContentManagementEventBus");
    }
}
