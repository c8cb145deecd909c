package com.amazon.avod.perf;

import java.util.Locale;

/**
 * A named marker event used to build timer conditions.
 */
public class Marker {

    public final String mName;

    public Marker(final String name) {
        // The name may be null, and toString then prints Marker[null].
        mName = name;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Marker[%s]", mName);
    }
}
