package com.amazon.avod.qos.reporter;

/**
 * Storing whether the current interface state was initiated by an internal (triggered by Player) or external player
 * event.
 */
public enum InterfaceSource {
    DetailPage,
    Player,
    External;

    @Override
    public String toString() {
        // The reported value is the constant name, so renaming a constant changes what gets
        // reported.
        return name();
    }
}
