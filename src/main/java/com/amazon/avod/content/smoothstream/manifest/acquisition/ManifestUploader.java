/*
 * A single-method sink that receives a batch of payloads on each call.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.util.List;

/**
 * Sends captured manifests somewhere they can be analysed.
 */
public interface ManifestUploader {
    void upload(List<PostManifestPayload> payloads);
}
