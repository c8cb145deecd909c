/*
 * Everything is addressed by integer stream, fragment and quality indexes, so the native side
 * works on plain numbers rather than manifest objects. startDownload and cancelDownload are the
 * only calls that act on downloads. overridePlaybackConfigsCallback hands configuration overrides
 * back as string pairs, and the rest are queries of layout, buffer and bandwidth.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import java.util.Map;

/**
 * What the native DASH heuristics ask of the downloader: stream and fragment layout, buffer state,
 * bandwidth, and the calls to start or cancel a fragment download.
 */
public interface HeuristicsCallbacks {
    long availableBufferSize(int streamIndex);
    /**
     * Bandwidth comes as an int in bits per second, while sizes and durations are longs.
     */
    int averageBandwidthBps();
    long bufferedDuration(int streamIndex);
    boolean cancelDownload(int streamIndex, int fragmentIndex, long bytesCumulative);
    int consumptionHead(int streamIndex);
    int fragmentBitrate(int streamIndex, int fragmentIndex, int qualityIndex);
    int fragmentCount(int streamIndex);
    long fragmentDurationTime(int streamIndex, int fragmentIndex);
    int fragmentQualityCount(int streamIndex, int fragmentIndex);
    long fragmentSize(int streamIndex, int fragmentIndex, int qualityIndex);
    long fragmentStartTime(int streamIndex, int fragmentIndex);
    int highestQualityObtained(int streamIndex, int fragmentIndex);
    long maxAvailableBufferDuration(int streamIndex);
    int missingFragment(int streamIndex, int qualityIndex);
    void overridePlaybackConfigsCallback(Map<String, String> overridePlaybackConfigs);
    long startDownload(int streamIndex, int fragmentIndex, int qualityIndex, long downloadedBytes, long downloadDuration, FragmentType fragmentType);
    int streamBehavior(int streamIndex);
    int streamType(int streamIndex);
}
