package com.amazon.avod.qos.reporter;

/**
 * QoS report free type indicating the platform where heuristic information came from.
 */
public enum HeuristicPlatform {
    /**
     * Miyagi Web Codec.
     */
    Miyagi;

    @Override
    public String toString() {
        // The reported value is the constant name, so renaming a constant changes what gets
        // reported.
        return this.name();
    }
}
