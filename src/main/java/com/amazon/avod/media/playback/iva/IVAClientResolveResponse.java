/*
 * Wraps a value of any type as a resolve reply to the IVA client and turns it into JSON through
 * toJsonString. The value comes from a constructor or setValue. If it is left null, NON_NULL
 * inclusion drops it from the JSON.
 */
package com.amazon.avod.media.playback.iva;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;

/**
 * Defines Resolve Promise Response.
 * @param <T> type of the resolved value
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class IVAClientResolveResponse<T> extends IVAClientResponse {

    @JsonProperty("type")
    private static final String mType = "resolve";

    @JsonProperty("value")
    private T mValue;

    public T getValue() {
        return mValue;
    }

    public void setValue(final T value) {
        mValue = value;
    }


    /**
     * Leaves the value null until setValue is called.
     */
    public IVAClientResolveResponse() {
    }

    @Override
    public String toJsonString() {
        String responseAsJson;
        ObjectMapper mapper = new ObjectMapper();
        // Visibility ANY lets the mapper serialize the private value field without a getter.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            responseAsJson = mapper.writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            // If the value cannot be serialized, a readable string of type and value is returned
            // in place of JSON.
            DLog.warnf("IVAClientResolveResponse toJsonString Exception: %s", jpe.getMessage());
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("type", mType);
            helper.add("value", mValue);
            responseAsJson = helper.toString();
        }
        return responseAsJson;
    }

    public IVAClientResolveResponse(final T value) {
        mValue = value;
    }
}
