/*
 * Represents a rejection sent back to the IVA client, carrying a numeric error code and an
 * optional message, and turns itself into JSON through toJsonString. The error code is reduced to
 * its digits form at construction, so the enum itself is not kept.
 */
package com.amazon.avod.media.playback.iva;

import com.amazon.avod.ads.IVAErrorCode;
import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Defines the type of Rejection Response.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class IVAClientRejectResponse extends IVAClientResponse {

    @JsonProperty("type")
    private static final String mType = "reject";

    @JsonProperty("errorCode")
    private final int mErrorCode;

    @JsonProperty("message")
    private final String mMessage;

    /**
     * errorCode must not be null; message may be null, and NON_NULL inclusion then drops it from
     * the JSON.
     */
    public IVAClientRejectResponse(final IVAErrorCode errorCode, final String message) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        mErrorCode = errorCode.getDigitsErrorCode();
        mMessage = message;
    }

    @Override
    public String toJsonString() {
        String responseAsJson;
        ObjectMapper mapper = new ObjectMapper();
        // Field visibility ANY lets the mapper read the private fields directly, without getters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            responseAsJson = mapper.writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            // On a serialization failure the warning is logged and a readable string of type,
            // errorCode and message is returned instead, so callers still get a string, though not
            // valid JSON.
            DLog.warnf("IVAClientRejectResponse toJsonString Exception: %s", jpe.getMessage());
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("type", mType);
            helper.add("errorCode", mErrorCode);
            helper.add("message", mMessage);
            responseAsJson = helper.toString();
        }
        return responseAsJson;
    }
}
