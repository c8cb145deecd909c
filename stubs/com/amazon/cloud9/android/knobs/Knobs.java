// Stand-in for the device settings-knob library (com.amazon.cloud9.android.knobs), not served by any registry.
package com.amazon.cloud9.android.knobs;

/** Developer knobs of the device: none is set here, so each read gives its default. */
public final class Knobs {
    private Knobs() {
    }

    public static boolean get(String name, boolean defaultValue) {
        return defaultValue;
    }
}
