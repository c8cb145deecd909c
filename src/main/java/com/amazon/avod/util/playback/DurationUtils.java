package com.amazon.avod.util.playback;

import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class DurationUtils {
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final NavigableMap<Long, String> AUTO_FORMAT_LOOKUP = new TreeMap<>();

    static {
        // Initializing the map with common use cases
        AUTO_FORMAT_LOOKUP.put(0L, "mm:ss");
        AUTO_FORMAT_LOOKUP.put(3600000L, "H:mm:ss"); //Avoids unnecessary 0 before 1 hour
        // Keys are millisecond lower bounds: 3600000 is one hour and 36000000 is ten hours, the
        // point where the hour needs two digits.
        AUTO_FORMAT_LOOKUP.put(36000000L, "HH:mm:ss");
    }
}
