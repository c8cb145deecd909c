/*
 * Holds an fps reporter's state: the event bus it was built with, whether to post a single content
 * fps event, the last reported frame rate (0.0 at start) and whether a post has happened.
 */
package com.amazon.avod.content.smoothstream

import com.amazon.avod.content.event.ContentManagementEventBus
import com.amazon.avod.media.framework.config.MediaConfigBase

class FpsReporter(@JvmField val eventTransport: ContentManagementEventBus) : FpsReporterInterface {
    private companion object

    object FpsReporterConfig : MediaConfigBase() {
        @JvmField
        val shouldPostSingleContentFpsEvent: Boolean = newBooleanConfigValue("fpsReporter_shouldPostSingleContentFpsEvent", false).value
    }

    /**
     * Fixed for each reporter at construction; the config value defaults to false.
     */
    @JvmField
    val shouldPostSingleContentFpsEvent: Boolean = FpsReporterConfig.shouldPostSingleContentFpsEvent
    @JvmField
    var priorReportedFramesPerSecond = 0.0
    @JvmField
    var postedOnce = false
}
