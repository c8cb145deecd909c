package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase

import java.util.concurrent.TimeUnit

/**
 * Config for the debug graph views.
 *
 * All the float values specified are a percentage of the width/height of the view.
 * Thus, these values range from 0.0 -> 1.0
 */
object DebugGraphViewConfig : MediaConfigBase() {

    /**
     * The compact view x axis start location (set by percentage of width of view)
     */
    val compactViewStartXOffset: Float = newFloatConfigValue("debugGraph_compactViewStartXOffset", 0.01f).value

    /**
     * The compact view y axis start location (set by percentage of height of view)
     */
    val compactViewStartYOffset: Float = newFloatConfigValue("debugGraph_compactViewStartYOffset", 0.99f).value

    /**
     * The compact view bandwidth graph height (set as percentage of the view height)
     */
    val compactBandwidthGraphHeightFactor: Float = newFloatConfigValue("debugGraph_compactBandwidthGraphHeightFactor", 0.4f).value

    /**
     * The compact view buffer graph height (set as percentage of the view height)
     */
    val compactBufferGraphHeightFactor: Float = newFloatConfigValue("debugGraph_compactBufferGraphHeightFactor", 0.1f).value

    /**
     * The compact view graph width (set as percentage of view width)
     */
    val compactViewGraphWidthFactor: Float = newFloatConfigValue("debugGraph_compactViewGraphWidthFactor", 0.5f).value

    /**
     * The regular view x axis start location (set by percentage of width of view)
     */
    val regularViewStartXOffset: Float = newFloatConfigValue("debugGraph_regularViewStartXOffset", 0.0f).value

    /**
     * The regular view view y axis start location (set by percentage of height of view).
     */
    val regularViewStartYOffset: Float = newFloatConfigValue("debugGraph_regularViewStartYOffset", 1.0f).value

    /**
     * The regular view height of the bandwidth graph.
     * It takes this percentage of the height of the graph view.
     */
    val regularBandwidthGraphHeightFactor: Float = newFloatConfigValue("debugGraph_regularBandwidthGraphHeightFactor", 0.8f).value

    /**
     * The regular view buffer graph height factor.
     * It takes this percentage of the height of the graph view.
     */
    val regularBufferGraphHeightFactor: Float = newFloatConfigValue("debugGraph_regularBufferGraphHeightFactor", 0.2f).value

    /**
     * The maximum amount of buffered content to graph in the buffer graph.
     */
    @JvmField
    val maxBufferDuration: TimeSpan = newTimeConfigurationValue("debugGraph_maxBufferDurationSeconds", TimeSpan.fromSeconds(120.0), TimeUnit.SECONDS).value
}
