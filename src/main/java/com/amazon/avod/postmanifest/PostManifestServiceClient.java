/*
 * Client contract for saving JSON records tagged as manifests or logs and for submitting all saved
 * records.
 */
package com.amazon.avod.postmanifest;

public interface PostManifestServiceClient {
    public void saveRecord(final String json, final PostManifestStreamType streamType);

    public void submitAllRecords();

    enum PostManifestStreamType {
        MANIFESTS,
        LOGS
    }
}
