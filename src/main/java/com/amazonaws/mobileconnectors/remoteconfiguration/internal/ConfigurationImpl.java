/*
 * Pairs a raw JSON string with its fetch time and parses the string on demand.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/** A configuration: its JSON and when it was fetched. */
public class ConfigurationImpl implements Configuration {
    public final String json;
    private final Date mTimestamp;

    public ConfigurationImpl(final String json, final Date timestamp) {
        this.json = json;
        mTimestamp = timestamp;
    }

    @Override
    public Date getTimestamp() {
        return mTimestamp;
    }

    /** @return the JSON as an object, empty if it does not parse */
    public JSONObject getAsJsonObject() {
        // Parses anew on each call. A non-object text such as "[1]" throws JSONException and
        // yields an empty object, so unparsable text looks the same as an empty configuration.
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            return new JSONObject();
        }
    }
}
