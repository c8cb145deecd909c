/*
 * Event kinds; each constant's declared name, including mixed case such as Licensing, is returned
 * as its name.
 */
package com.amazon.avod.events;

/** All possible Client Event types */
public enum ClientEventType implements EventType {

    CRASH,
    Licensing,
    BOOKMARK,
    CLSM,
    CLSM_BATCH,
    READY_NOW_SUGGESTION,
    INSIGHTS,
    INSIGHTS_BATCH;

    @Override
    public String getName() {
        return name();
    }
}
