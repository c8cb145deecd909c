package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.google.common.base.Preconditions;

import java.util.List;

/**
 * Wraps one or more {@link ManifestUploader} and passes each upload on to all of them.
 */
public class CompositeManifestUploader implements ManifestUploader {
    public final List<ManifestUploader> mManifestUploaders;

    /**
     * The list is kept as given, not copied, so later changes to it change which uploaders receive
     * payloads.
     */
    public CompositeManifestUploader(final List<ManifestUploader> manifestUploaderList) {
        Preconditions.checkNotNull(manifestUploaderList, "manifestUploaderList");
        mManifestUploaders = manifestUploaderList;
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void upload(final List<PostManifestPayload> payloads) {
        // Uploaders run in list order with the same payloads. An exception from one stops the rest
        // from being called.
        for(final ManifestUploader uploader : mManifestUploaders) {
            uploader.upload(payloads);
        }
    }
}
