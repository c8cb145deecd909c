/*
 * Each update is a SyeTimelineInfo parsed from the native client's JSON.
 */
package com.valvovik.sye.syeClient.playerListeners;

import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo;

/**
 * Time-shift timeline updates.
 */
public interface ITimelineListener {
    void onTimelineUpdate(ISyeTimelineInfo timelineInfo);
}
