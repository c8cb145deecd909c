/*
 * Parses every field eagerly in the constructor, so the getters just return stored values.
 */
package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.enums.PlaybackType
import org.json.JSONObject

/**
 * A timeline update as the client sends it; every key is required.
 */
internal class SyeTimelineInfo(json: String) : ISyeTimelineInfo {
    /**
     * A missing key or a wrongly typed value throws JSONException here, so a partly read object is
     * never returned.
     */
    private val obj = JSONObject(json)
    private val currentPos = obj.getLong("currentPosUtcMillis")
    private val livePos = obj.getLong("livePosUtcMillis")
    /**
     * The playback type crosses as an integer code, which PlaybackType.fromValue converts.
     */
    private val type = PlaybackType.fromValue(obj.getInt("playbackType"))
    private val showTimeline = obj.getBoolean("showTimeline")
    private val thumbnailFillrate = obj.getDouble("thumbnailFillrate")

    override fun getCurrentPosUtcMillis() = currentPos

    override fun getLivePosUtcMillis() = livePos

    override fun getPlaybackType() = type

    override fun getShowTimeline() = showTimeline

    override fun getThumbnailFillrate() = thumbnailFillrate
}
