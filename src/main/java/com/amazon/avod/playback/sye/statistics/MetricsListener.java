package com.amazon.avod.playback.sye.statistics;

import com.amazon.avod.media.VideoResolution;
import com.valvovik.sye.syeClient.ISyeMetrics;

/**
 * MetricsNotifier passes null for the xray limits when the player reports zero, and a bitrate of 0
 * with a null resolution until the first video stream change.
 */
public interface MetricsListener {
    /**
     * This interface is for listeners of metrics callback.
     *
     * @param metrics the metrics object
     * @param lastBitrate the bitrate of the current track
     * @param lastTrackMetricsInterval the elapsed time since the previous notification
     * @param previousVideoResolution the last known video resolution
     * @param signalledXrayMaxBitrate max bitrate of the video limitations, or null if none
     * @param signalledXrayVideoResolution max resolution of the video limitations, or null if none
     */
    void onMetricsAvailable(final ISyeMetrics metrics,
                            final int lastBitrate,
                            final int lastTrackMetricsInterval,
                            final VideoResolution previousVideoResolution,
                            final Integer signalledXrayMaxBitrate,
                            final VideoResolution signalledXrayVideoResolution);
}
