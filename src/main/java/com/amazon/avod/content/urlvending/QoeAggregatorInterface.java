/*
 * Declares what a QoE aggregator takes in and gives back. It takes buffering start and stop,
 * fragment and manifest download timings, and buffer fullness changes. It gives back int figures
 * for latency, bandwidth, bitrate, front buffer, buffering count and time, their averages and
 * changes, and the sample count. setSampleCount is its only setter.
 */
package com.amazon.avod.content.urlvending;

public interface QoeAggregatorInterface {
    void onBufferingStart();

    void onBufferingStop();

    void handleFragmentDownloadedEvent(long downloadStartTimeMillisUtc, long elapsedTimeToDownload, int downloadSizeInBytes);

    void handleManifestDownloadedEvent(long latencyMillis);

    void handleBufferFullnessChangedEvent(long bufferingAmount);

    public int getLatencyMillis();

    public int getBandwidthBps();

    int getBitrateBps();

    public int getFrontBufferSizeMillis();

    public int getSampleCount();

    void setSampleCount(int sampleCount);

    public int getLatencyChangeMillis();

    public int getBandwidthChangeBps();

    public int getNumOfBufferingEvent();

    public int getTimeSpentBufferingMillis();

    public int getAvgLatencyMillis();

    public int getAvgBandwidthBps();

    public int getManifestLatencyMillis();

    public int getAvgManifestLatencyMillis();

    public int getManifestLatencyChangeMillis();
}
