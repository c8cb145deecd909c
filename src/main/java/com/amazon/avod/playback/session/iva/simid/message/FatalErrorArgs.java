/*
 * SIMID FatalError message arguments. Jackson can construct them from JSON keys errorCode and
 * errorMessage, and toString renders them back as JSON.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Arguments for the FatalError message
 */
public class FatalErrorArgs extends MessageArgs {

    public final Integer mErrorCode;
    public final String mErrorMessage;

    /**
     * Both values must be non-null. A JSON message that lacks either key, or sets it to null,
     * fails construction.
     */
    public FatalErrorArgs(@JsonProperty("errorCode") Integer errorCode,
                          @JsonProperty("errorMessage") String errorMessage) {
        mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
        mErrorMessage = Preconditions.checkNotNull(errorMessage, "errorMessage");
    }

    /**
     * A new ObjectMapper is built on every call, with field visibility ANY so fields are detected
     * at any access level.
     */
    @Override
    public String toString() {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            return objectMapper.writeValueAsString(this);
        } catch (final JsonProcessingException e) {
            // On a serialization failure it logs a warning and falls back to a helper string that
            // carries both the code and the message.
            DLog.warnf("FatalErrorArgs toJsonString Exception: %s", e.getMessage());
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("errorCode", mErrorCode.toString());
            helper.add("errorMessage", mErrorMessage);
            return helper.toString();
        }
    }
}
