/*
 * Holds mutable limits for on-disk event storage, starting from fixed defaults that any setter may
 * replace.
 */
package com.amazon.client.metrics.nexus;

public class EventStorageConfiguration {
    private int mMaxEventsPerFile = 500;
    /**
     * 1048576 is 1024 × 1024; the ring default below is ten times that, and the reserved size is
     * half of it.
     */
    private long mMaxFileSize = 1048576;
    private long mMaxRingSize = 10485760;
    private long mReservedFileSize = 524288;

    public int getMaxEventsPerFile() {
        return this.mMaxEventsPerFile;
    }

    public long getMaxFileSize() {
        return this.mMaxFileSize;
    }

    public long getMaxRingSize() {
        return this.mMaxRingSize;
    }

    public long getReservedFileSize() {
        return this.mReservedFileSize;
    }

    /**
     * Each setter stores its value as given with no range check, so zero or negative limits are
     * accepted unchanged.
     */
    public void setMaxEventsPerFile(int maxEventsPerFile) {
        this.mMaxEventsPerFile = maxEventsPerFile;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.mMaxFileSize = maxFileSize;
    }

    public void setMaxRingSize(long maxRingSize) {
        this.mMaxRingSize = maxRingSize;
    }

    public void setReservedFileSize(long reservedFileSize) {
        this.mReservedFileSize = reservedFileSize;
    }
}
