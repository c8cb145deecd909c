package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentStore;

/**
 * A {@link ContentStore} that keeps manifests only.
 */
public interface ManifestContentStore extends ContentStore {
}
