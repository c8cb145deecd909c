/*
 * Holds the on/off settings of the file-backed content store behind the single INSTANCE; both
 * default to true and have no getters, so callers read the fields.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Settings of the file-backed content store.
 */
public class FileBackedContentStoreConfig extends MediaConfigBase {
    public static final FileBackedContentStoreConfig INSTANCE = new FileBackedContentStoreConfig();

    /**
     * Whether a manifest is kept in compressed form when it is stored.
     */
    public final ConfigurationValue<Boolean> mShouldStoreCompressedManifest = newBooleanConfigValue("contentStore_shouldStoreCompressedManifest", true);
    /** Whether deleting a download removes its whole folder rather than file by file. */
    public final ConfigurationValue<Boolean> mShouldDownloadDeleteEntireFolder = newBooleanConfigValue("contentStore_shouldDownloadDeleteEntireFolder", true);

    private FileBackedContentStoreConfig() {
    }
}
