package com.amazon.avod.perf.internal;

/**
 * Interface providing QA hook settings.
 *
 */
public interface QAHookSettings {

    /**
     * Gets the interval at which to report download progress.
     *
     * @return interval value
     */
    int getDownloadProgressIntervalInSeconds();
}
