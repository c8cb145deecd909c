/*
 * Holds one captured manifest record and turns it into JSON for the PostManifest stream. The
 * compressed manifest text, device id and URL are null-checked once in the constructor. The
 * exception text and headers stay mutable and may be null. toJSON builds the JSON solely from the
 * getters marked with JsonProperty.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Payload written to the PostManifest stream
 */
public class PostManifestPayload {

    public final long mMsSinceEpoch;
    public final String mGZippedBase64MPD;
    public final String mConsumptionId;
    public final String mDeviceId;
    public final String mURL;
    /**
     * Starts as null; since it is public and there is no setter, it can only be set by assigning
     * the field directly.
     */
    public String mException;
    public Map<String, List<String>> mHeaders;

    public PostManifestPayload(final long msSinceEpoch,
                               @Nonnull final String gZippedBase64MPD,
                               final String consumptionId,
                               @Nonnull final String deviceId,
                               @Nonnull final String url,
                               final Map<String, List<String>> headers) {
        mMsSinceEpoch = msSinceEpoch;
        mGZippedBase64MPD = Preconditions.checkNotNull(gZippedBase64MPD, "gzippedBase64MPD");
        mConsumptionId = consumptionId;
        mDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
        mURL = Preconditions.checkNotNull(url, "url");
        mException = null;
        mHeaders = headers;
    }

    @JsonProperty
    public String getConsumptionId() {
        // A missing consumption id is written as the literal text "null" rather than a JSON null.
        return mConsumptionId != null ? mConsumptionId : "null";
    }

    @JsonProperty
    public String getDeviceId() {
        return mDeviceId;
    }

    @JsonProperty
    public String getException() {
        return mException;
    }

    @JsonProperty
    public String getGZippedBase64MPD() {
        return mGZippedBase64MPD;
    }

    @JsonProperty
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    @JsonProperty
    public long getMsSinceEpoch() {
        return mMsSinceEpoch;
    }

    @JsonProperty
    public String getURL() {
        return mURL;
    }

    public String toJSON() {
        String output = "";
        try {
            final ObjectMapper objectMapper = new ObjectMapper();
            // Without this, Jackson would also detect the public m-prefixed fields and emit their
            // values a second time under the field names; with field detection off, only the
            // getters count.
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE);
            output = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            // On failure the error is logged and an empty string is returned, so callers get ""
            // instead of an exception.
            DLog.errorf("Failed to JSON serialize manifest: " + ex.getMessage());
        }
        return output;
    }
}
