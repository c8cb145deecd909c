package com.amazon.avod.events;

public enum PlayerEventType implements EventType {
    /**
     * Constant names are persisted as type names, so renaming one changes what stored rows mean.
     */
    QOS,
    QOS_BATCHED,
    QOS_IMMEDIATE;

    @Override
    public String getName() {
        return name();
    }
}
