/*
 * Holds the EventManager singleton, which is looked up once when the manager is constructed.
 */
package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.events.EventManager;
import com.google.common.base.Preconditions;

public class ReadyNowSuggestionsManager {

    /**
     * Reference to the {@link EventManager}
     */
    public final EventManager mEventManager;

    public ReadyNowSuggestionsManager() {
        // Construction fails with NullPointerException if getInstance() returns null.
        this.mEventManager = Preconditions.checkNotNull(EventManager.getInstance(), "eventManager");
    }
}
