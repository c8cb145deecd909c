/*
 * SIMID EndCreative message arguments: a description and a numeric code, both taken from an
 * EndCreativeCode. toString produces the JSON form.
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
 * Arguments for the EndCreative message
 */
public class EndCreativeArgs extends MessageArgs {

    @JsonProperty("message")
    private final String mMessage;

    @JsonProperty("code")
    private final int mExitCode;

    /**
     * The message comes from the code's mDescription field, and the number comes from getCode().
     */
    public EndCreativeArgs(final EndCreativeCode endCreativeCode) {
        this.mMessage = endCreativeCode.mDescription;
        this.mExitCode = endCreativeCode.getCode();
    }

    @Override
    public String toString() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            return objectMapper.writeValueAsString(this);
        } catch (final JsonProcessingException e) {
            // On a serialization failure it logs a warning and falls back to a helper string that
            // carries only the code.
            DLog.warnf("EndCreativeArgs toJsonString Exception: %s", e.getMessage());
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("code", mExitCode);
            return helper.toString();
        }

    }
}
