/*
 * Turns playback data into the overlay's section strings, taking every input as an argument: the
 * content session context, the collector, device resources, playback config, or plain values. The
 * interface keeps no state; each method receives what its section needs.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.playback.capability.DeviceResources

/**
 * Formats each section of the diagnostics overlay's text.
 */
interface DiagnosticsTextFormatter {
    fun formattedDeliveryProtocolText(context: ContentSessionContext): String

    fun formattedVideoStreamText(collector: DiagnosticDataCollector, deviceResources: DeviceResources): String

    fun formattedAudioStreamText(collector: DiagnosticDataCollector): String

    fun formattedNativeHeapText(deviceResources: DeviceResources): String

    fun formattedDeviceProfileNameText(deviceResources: DeviceResources): String

    /**
     * Manufacturer and model arrive as plain strings, so the caller picks where they come from.
     */
    fun formattedDeviceModelText(manufacturer: String, model: String): String

    /**
     * Takes only the count, not the collector, so the caller does the counting.
     */
    fun formattedBufferingCountText(numberOfBufferingOccurrences: Int): String

    fun formattedCdnInfoText(collector: DiagnosticDataCollector): String

    fun formattedContentTypeText(deviceResources: DeviceResources, config: SmoothStreamingPlaybackConfig): String

    fun formattedSessionTypeText(context: ContentSessionContext): String

    fun formattedLiveLookbackMetadataText(collector: DiagnosticDataCollector): String

    fun formattedDroppedFramesText(collector: DiagnosticDataCollector): String

    fun formattedRendererDrmSchemeText(collector: DiagnosticDataCollector): String

    fun formattedJavaHeapText(deviceResources: DeviceResources): String

    fun formattedUpscalerDiagnosticText(collector: DiagnosticDataCollector): String

    fun formattedManifestUrlText(context: ContentSessionContext): String

    fun formattedManifestTypeText(context: ContentSessionContext): String

    fun formattedHeuristicText(context: ContentSessionContext, deviceResources: DeviceResources): String

    /**
     * The combined string takes the collector, device resources and config, but has no content
     * session context argument.
     */
    fun formattedDiagnosticsString(collector: DiagnosticDataCollector, deviceResources: DeviceResources, config: SmoothStreamingPlaybackConfig): String
}
