package com.amazon.avod.qos.reporter;

/**
 * Enum representing the state of interface being shown or hidden.
 */
public enum InterfaceState {
    Show,
    Hide;

    @Override
    public String toString() {
        // The reported value is the constant name, so renaming a constant changes what gets
        // reported.
        return name();
    }
}
