/*
 * Sends payloads to the PostManifest service: each payload's JSON is saved as a MANIFESTS record,
 * then all saved records are submitted in one call after the loop, which happens even for an empty
 * list. The service's init latch is checked before every use of its client.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.postmanifest.PostManifestService;
import com.amazon.avod.postmanifest.PostManifestServiceClient;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * ManifestUploader implementation which uploads to PostManifest
 */
public class PostManifestUploader implements ManifestUploader {
    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        for (final PostManifestPayload payload : payloads) {
            final PostManifestService service = PostManifestService.Holder.INSTANCE;
            final String json = payload.toJSON();
            service.mInitLatch.checkInitialized();
            service.mServiceClient.saveRecord(json, PostManifestServiceClient.PostManifestStreamType.MANIFESTS);
        }
        final PostManifestService service = PostManifestService.Holder.INSTANCE;
        service.mInitLatch.checkInitialized();
        service.mServiceClient.submitAllRecords();
    }
}
