/*
 * Immutable event holding one fetched Manifest; the constructor throws NullPointerException when
 * the manifest is null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.google.common.base.Preconditions;

public class ManifestFetchedEvent {

    public final Manifest mManifest;

    public ManifestFetchedEvent(final Manifest manifest) {
        Preconditions.checkNotNull(manifest, "manifest");
        mManifest = manifest;
    }
}
