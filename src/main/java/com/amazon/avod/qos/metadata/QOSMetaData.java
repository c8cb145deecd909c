/*
 * Holds string constants and an immutable map from plugin-name keys to attribute-name strings; the
 * map is built once by the static block when the class loads.
 */
package com.amazon.avod.qos.metadata;

import com.google.common.collect.ImmutableMap;

/**
 * Static constants used while reporting QoS metadata.
 */
public class QOSMetaData {
    public static final String TIMED_TEXT = QOSEventName.TimedText.name();
    public static final String TRICK_PLAY = QOSEventName.TrickPlay.name();

    /**
     * ImmutableMap.Builder.build() throws on duplicate keys, so every key put below must stay
     * distinct.
     */
    public static final ImmutableMap<String, String> PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP;

    static {
        final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<>();

        builder.put(TIMED_TEXT, "isTimedTextAvailable");
        builder.put(TRICK_PLAY, "isTrickPlayAvailable");
        builder.put("XrayForTitle", "drakeAvailable");
        builder.put("XrayForUser", "drakeEnabled");

        PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP = builder.build();
    }
}
