/*
 * Performs one blocking HTTP exchange per fetch and turns the reply into a
 * RemoteConfigurationImpl. A 304 reply gives a result with no configuration and the old tag. A 2xx
 * reply gives the body, the local fetch time and the new ETag. Any other status, or a JSON
 * failure, surfaces as IOException, and the connection is always disconnected in finally.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfiguration;
import com.amazonaws.mobileconnectors.remoteconfiguration.internal.model.RemoteConfigurationImpl;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * Fetches the configuration of an app configuration id from the service: POSTs the attributes as
 * JSON to {@code <endpoint>/<appConfigId>}, sending the stored entity tag; 304 means unchanged.
 */
public class RemoteConfigurationFetcher {
    private final URL mEndpoint;

    public RemoteConfigurationFetcher(final URL endpoint) {
        mEndpoint = endpoint;
    }

    public RemoteConfiguration fetch(final String appConfigId, final AttributesImpl attributes, final String entityTag,
            final String localConfigurationInstanceId) throws IOException {
        final HttpURLConnection connection =
                (HttpURLConnection) new URL(mEndpoint, mEndpoint.getPath() + "/" + appConfigId).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-instance-id", localConfigurationInstanceId);
            // With no stored tag, no If-None-Match header is sent, so a first fetch asks for the
            // full body.
            if (entityTag != null) {
                connection.setRequestProperty("If-None-Match", entityTag);
            }
            final JSONObject body = new JSONObject();
            // org.json put removes the key when the value is null, so null-valued attributes are
            // left out of the body.
            for (Map.Entry<String, String> attribute : attributes.getAttributes().entrySet()) {
                body.put(attribute.getKey(), attribute.getValue());
            }
            // Closing the output stream before getResponseCode finishes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            final int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A null configuration with update false marks the result as unchanged; the
                // caller's entity tag is carried through.
                return new RemoteConfigurationImpl(null, appConfigId, mEndpoint.toString(), entityTag, false);
            }
            // Integer division keeps only 2xx statuses: 404 / 100 is 4, so a 404 throws.
            if (status / 100 != 2) {
                throw new IOException("Configuration fetch failed with HTTP " + status);
            }
            final ByteArrayOutputStream json = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(json);
            }
            return new RemoteConfigurationImpl(new ConfigurationImpl(json.toString("UTF-8"), new Date()), appConfigId,
                    mEndpoint.toString(), connection.getHeaderField("ETag"), true);
        } catch (final org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
