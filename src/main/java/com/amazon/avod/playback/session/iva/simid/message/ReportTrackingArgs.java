/*
 * SIMID ReportTracking message arguments: a list of tracking URLs. Jackson can construct it from a
 * JSON trackingUrls key, and toString renders it back as JSON.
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

import java.net.URL;
import java.util.List;

/**
 * Arguments for the ReportTracking message.
 */
public class ReportTrackingArgs extends MessageArgs {

    public final List<URL> mTrackingUrls;

    /**
     * The list must be non-null, though it may be empty. Jackson parses each entry as a URL, so a
     * malformed entry fails construction.
     */
    public ReportTrackingArgs(@JsonProperty("trackingUrls") List<URL> trackingUrls) {
        mTrackingUrls = Preconditions.checkNotNull(trackingUrls, "trackingUrls");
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
            // On a serialization failure it logs a warning and falls back to the list's own
            // toString inside a helper string.
            DLog.warnf("ReportTrackingArgs toJsonString Exception: %s", e.getMessage());
            final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
            helper.add("trackingUrls", mTrackingUrls.toString());
            return helper.toString();
        }
    }
}
