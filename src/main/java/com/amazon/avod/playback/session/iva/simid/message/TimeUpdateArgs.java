/*
 * Carries the ad media position for the time-update SIMID message and serialises it to JSON in
 * toString, the same way AppForegroundedArgs does.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

/**
 * Arguments for the time update message.
 */
public class TimeUpdateArgs extends MessageArgs {
    /**
     * Position in the ad the media reached.
     */
    @JsonProperty("currentTime")
    public final double mCurrentTime;

    public TimeUpdateArgs(final double currentTime) {
        mCurrentTime = currentTime;
    }

    @Override
    public String toString() {
        // Field visibility ANY plus @JsonProperty turn 12.5 into {"currentTime":12.5}; the mapper
        // is built again on every call.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            return objectMapper.writeValueAsString(this);
        } catch (final JsonProcessingException e) {
            DLog.warnf("TimeUpdateArgs toJsonString Exception: %s", e.getMessage());
            // When Jackson fails, the warning is logged and TimeUpdateArgs{currentTime=12.5} is
            // returned instead.
            return MoreObjects.toStringHelper(this).add("currentTime", mCurrentTime).toString();
        }
    }
}
