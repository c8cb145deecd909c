/*
 * Shared configuration instance that gives the gzip stream buffer size for downloaded content on
 * disk, which is 8192 bytes unless configuration overrides it.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

/**
 * Tunables of the disk storage of downloaded content.
 */
public class DiskStorageConfig extends MediaConfigBase {
    public static final DiskStorageConfig INSTANCE = new DiskStorageConfig();

    public final ConfigurationValue<Integer> mGzipBufferSizeBytes = newIntConfigValue("diskStorage_gzipBufferSizeBytes", 8192);

    /**
     * @return the buffer size of the gzip streams written to and read from disk.
     */
    public int getGzipBufferSizeBytes() {
        // Unboxes the stored Integer on every call.
        return mGzipBufferSizeBytes.getValue();
    }
}
