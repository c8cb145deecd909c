/*
 * Holds the upload settings: connect, write and read timeouts in seconds, the upload interval in
 * seconds and a gzip flag, each with a default until a setter replaces it.
 */
package com.amazon.client.metrics.nexus;

public class UploadConfiguration {

    private long mConnectTimeoutSeconds = 60;

    private long mWriteTimeoutSeconds = 300;

    private long mReadTimeoutSeconds = 60;

    private long mUploadIntervalSeconds = 1800; // 30 minutes

    private boolean mGzipSupported = true;

    public long getReadTimeoutSeconds() {
        return mReadTimeoutSeconds;
    }

    /**
     * Setters store the value as given, with no range check, so zero or negative values pass
     * through to whatever reads them.
     */
    public void setReadTimeoutSeconds(long readTimeoutSeconds) {
        this.mReadTimeoutSeconds = readTimeoutSeconds;
    }

    public boolean getGzipSupported() {
        return mGzipSupported;
    }

    public void setGzipSupported(boolean gzipSupported) {
        this.mGzipSupported = gzipSupported;
    }

    public long getConnectTimeoutSeconds() {
        return mConnectTimeoutSeconds;
    }

    public void setConnectTimeoutSeconds(long connectTimeoutSeconds) {
        this.mConnectTimeoutSeconds = connectTimeoutSeconds;
    }

    public long getWriteTimeoutSeconds() {
        return mWriteTimeoutSeconds;
    }

    public void setWriteTimeoutSeconds(long writeTimeoutSeconds) {
        this.mWriteTimeoutSeconds = writeTimeoutSeconds;
    }

    public long getUploadIntervalSeconds() {
        return mUploadIntervalSeconds;
    }

    public void setUploadIntervalSeconds(long uploadIntervalSeconds) {
        this.mUploadIntervalSeconds = uploadIntervalSeconds;
    }

}
