package com.amazon.avod.events;

public enum DeprecatedEventType implements EventType {
    DEPRECATED;

    @Override
    public String getName() {
        // The stored type name is the constant name, DEPRECATED.
        return name();
    }
}
