/*
 * Models a JSON message from SYE that Jackson builds through the annotated creators: a required
 * signal and an optional filter holding an optional vcid. The signal string goes through
 * Signal.forValue, which maps known strings to constants and all others to UNKNOWN, so a new
 * signal never fails parsing.
 */
package com.amazon.avod.playback.sye.listeners;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Represents a message sent to us by SYE
 */
public class SyeMessage {

    public enum Signal {
        CLOSE_PLAYBACK, // {"signal":"quit"}
        UNKNOWN, // Unknown Signal
        ;

        public static final Map<String, Signal> STR_SIGNAL_MAP;

        static {
            final ImmutableMap.Builder<String, Signal> builder = ImmutableMap.builder();
            builder.put("quit", CLOSE_PLAYBACK);
            STR_SIGNAL_MAP = builder.build();
        }

        @JsonCreator
        public static Signal forValue(final String value) {
            // Example: "quit" gives CLOSE_PLAYBACK; "stop" or any other string not in the map
            // gives UNKNOWN.
            return MoreObjects.firstNonNull(STR_SIGNAL_MAP.get(value), UNKNOWN);
        }
    }

    public static class Filter {
        public Optional<String> mVcid;

        public Filter(@JsonProperty("vcid") final String vcid) {
            // A missing or null vcid becomes an absent Optional rather than null.
            mVcid = Optional.fromNullable(vcid);
        }
    }

    public final Signal mSignal;
    public final Optional<Filter> mFilterOptional;

    @JsonCreator
    public SyeMessage(@JsonProperty("signal") final Signal signal,
                      @JsonProperty("filter") final Filter filter) {
        // A null signal throws, while a missing filter becomes an absent Optional.
        mSignal = Preconditions.checkNotNull(signal, "signal");
        mFilterOptional = Optional.fromNullable(filter);
    }
    
}
