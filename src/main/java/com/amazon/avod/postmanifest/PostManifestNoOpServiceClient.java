/*
 * Implements PostManifestServiceClient with empty bodies. saveRecord discards the JSON and stream
 * type it gets, and submitAllRecords sends nothing.
 */
package com.amazon.avod.postmanifest;

/**
 * No-op implementation of {@link PostManifestServiceClient}.
 */
public class PostManifestNoOpServiceClient implements PostManifestServiceClient {

    @Override
    public void saveRecord(final String recordJSON, final PostManifestStreamType streamType) {
        // no-op
    }

    @Override
    public void submitAllRecords() {
        // no-op
    }
}
