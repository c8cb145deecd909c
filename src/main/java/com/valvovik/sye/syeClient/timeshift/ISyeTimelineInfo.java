/*
 * Both positions are UTC milliseconds; for example, live 60000 with current 45000 puts playback
 * 15000 ms behind live.
 */
package com.valvovik.sye.syeClient.timeshift;

import com.valvovik.sye.syeClient.generated.enums.PlaybackType;

/**
 * Position of playback within the channel's time-shift window.
 */
public interface ISyeTimelineInfo {
    long getCurrentPosUtcMillis();

    long getLivePosUtcMillis();

    PlaybackType getPlaybackType();

    boolean getShowTimeline();

    double getThumbnailFillrate();
}
