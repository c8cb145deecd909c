/*
 * Carries one flag for the app-foregrounded SIMID message and writes it as JSON in toString. If
 * Jackson fails, it falls back to a plain dump of the field.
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
 * Arguments for the app foregrounded message.
 */
public class AppForegroundedArgs extends MessageArgs {
    /**
     * Whether the ad web view is visible.
     */
    @JsonProperty("webviewVisible")
    public final boolean mWebviewVisible;

    public AppForegroundedArgs(final boolean webviewVisible) {
        mWebviewVisible = webviewVisible;
    }

    @Override
    public String toString() {
        // A new mapper is made on each call. Field visibility ANY lets Jackson read the field
        // directly and @JsonProperty names it, so true gives {"webviewVisible":true}.
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        try {
            return objectMapper.writeValueAsString(this);
        } catch (final JsonProcessingException e) {
            DLog.warnf("AppForegroundedArgs toJsonString Exception: %s", e.getMessage());
            // Guava's helper gives AppForegroundedArgs{webviewVisible=true}, so the call still
            // returns text after the warning.
            return MoreObjects.toStringHelper(this).add("webviewVisible", mWebviewVisible).toString();
        }
    }
}
