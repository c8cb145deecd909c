/*
 * Caches the diagnostic text shown for a playback session: updateDiagnostics reads a
 * DiagnosticDataCollector, its ContentSessionContext, the DeviceResources and the playback config,
 * passes them to the formatter, and stores each result in a private field. The getters only return
 * those cached strings and never format anything themselves. Before the first update every getter
 * returns an empty string. Each later update overwrites every field, so readers always see the
 * text from the most recent call.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.os.Build

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.playback.capability.DeviceResources

/**
 * An implementation of the [AmazonPlayerDiagnosticsViewModel].
 *
 * Returns Strings for diagnostic data.
 *
 * @param deviceResources Source of information on Device capabilities and state, default [DeviceResources.getInstance].
 * @param config Source of playback-related configurations, default [SmoothStreamingPlaybackConfig.INSTANCE].
 * @param formatter Knows how to format the data for the diagnostics text, default [DefaultDiagnosticsTextFormatter].
 */
class DefaultAmazonPlayerDiagnosticsViewModel(
    private val deviceResources: DeviceResources = DeviceResources.Holder.INSTANCE,
    private val config: SmoothStreamingPlaybackConfig = SmoothStreamingPlaybackConfig.INSTANCE,
    private val formatter: DiagnosticsTextFormatter = DefaultDiagnosticsTextFormatter
) : AmazonPlayerDiagnosticsViewModel {
    /**
     * The [String] to display in the UI as diagnostic text
     */
    private var deliveryProtocolDiagnostic = ""
    /**
     * Like the field above, each of these starts empty and is replaced only by updateDiagnostics,
     * with one field per getter below.
     */
    private var videoStreamDiagnostic = ""
    private var audioStreamDiagnostic = ""
    private var bufferingCountDiagnostic = ""
    private var javaHeapDiagnostic = ""
    private var nativeHeapDiagnostic = ""
    private var droppedFramesDiagnostic = ""
    private var upscalerDiagnostic = ""
    private var rendererDrmSchemeDiagnostic = ""
    private var deviceProfileNameDiagnostic = ""
    private var deviceModelNameDiagnostic = ""
    private var sessionTypeDiagnostic = ""
    private var cdnInfoDiagnostic = ""
    private var contentTypeDiagnostic = ""
    private var heuristicsDiagnostic = ""
    private var manifestUrlDiagnostic = ""
    private var manifestTypeDiagnostic = ""
    /**
     * This property shares its name with the completeDiagnosticsString() override; Kotlin treats a
     * property and a function of the same name as separate members, so the getter simply returns
     * it.
     */
    private var completeDiagnosticsString = ""
    private var liveLookbackMetadataDiagnostic = ""

    /**
     * Every override here is a plain read of its cached field, so repeated calls between updates
     * return the same text.
     */
    override fun deliveryProtocolDiagnosticString(): String = deliveryProtocolDiagnostic

    override fun audioStreamDiagnosticString(): String = audioStreamDiagnostic

    override fun videoStreamDiagnosticString(): String = videoStreamDiagnostic

    override fun bufferingCountDiagnosticString(): String = bufferingCountDiagnostic

    override fun javaHeapDiagnosticString(): String = javaHeapDiagnostic

    override fun nativeHeapDiagnosticString(): String = nativeHeapDiagnostic

    override fun droppedFramesDiagnosticString(): String = droppedFramesDiagnostic

    override fun upscalerDiagnosticString(): String = upscalerDiagnostic

    override fun rendererDrmSchemeDiagnosticString(): String = rendererDrmSchemeDiagnostic

    override fun deviceProfileNameDiagnosticString(): String = deviceProfileNameDiagnostic

    override fun deviceModelDiagnosticString(): String = deviceModelNameDiagnostic

    override fun sessionTypeDiagnosticString(): String = sessionTypeDiagnostic

    override fun cdnInfoDiagnosticString(): String = cdnInfoDiagnostic

    override fun contentTypeDiagnosticString(): String = contentTypeDiagnostic

    override fun heuristicsDiagnosticString(): String = heuristicsDiagnostic

    override fun manifestUrlDiagnosticString(): String = manifestUrlDiagnostic

    override fun manifestTypeDiagnosticString(): String = manifestTypeDiagnostic

    override fun completeDiagnosticsString(): String = completeDiagnosticsString

    override fun liveLookbackMetadataDiagnosticString(): String = liveLookbackMetadataDiagnostic

    /**
     * This should be called with the current diagnostic data before any diagnostic strings are requested.
     * This will generate the strings for pieces of [DiagnosticDataCollector] data
     *
     * @param collector Diagnostic information about the current playback.
     */
    override fun updateDiagnostics(collector: DiagnosticDataCollector) {
        // need to parse values from collector
        val contentSessionContext: ContentSessionContext = collector.context

        // The delivery protocol, manifest and session type texts are built only from the
        // ContentSessionContext taken from the collector, not from the collector itself.
        deliveryProtocolDiagnostic = formatter.formattedDeliveryProtocolText(contentSessionContext)
        manifestUrlDiagnostic = formatter.formattedManifestUrlText(contentSessionContext)
        manifestTypeDiagnostic = formatter.formattedManifestTypeText(contentSessionContext)
        audioStreamDiagnostic = formatter.formattedAudioStreamText(collector)
        // Only the buffering count value is passed here, not the whole collector.
        bufferingCountDiagnostic = formatter.formattedBufferingCountText(collector.bufferingCount)
        // Both heap texts, the device profile name, the content type and the heuristic text depend
        // on deviceResources, so they vary with the device as well as with the collected session
        // data.
        javaHeapDiagnostic = formatter.formattedJavaHeapText(deviceResources)
        nativeHeapDiagnostic = formatter.formattedNativeHeapText(deviceResources)
        droppedFramesDiagnostic = formatter.formattedDroppedFramesText(collector)
        upscalerDiagnostic = formatter.formattedUpscalerDiagnosticText(collector)
        liveLookbackMetadataDiagnostic = formatter.formattedLiveLookbackMetadataText(collector)
        rendererDrmSchemeDiagnostic = formatter.formattedRendererDrmSchemeText(collector)
        deviceProfileNameDiagnostic = formatter.formattedDeviceProfileNameText(deviceResources)
        sessionTypeDiagnostic = formatter.formattedSessionTypeText(contentSessionContext)
        cdnInfoDiagnostic = formatter.formattedCdnInfoText(collector)
        // The content type text is the only single-item text that takes the playback config, and
        // it takes no collector data.
        contentTypeDiagnostic = formatter.formattedContentTypeText(deviceResources, config)
        videoStreamDiagnostic = formatter.formattedVideoStreamText(collector, deviceResources)
        heuristicsDiagnostic = formatter.formattedHeuristicText(contentSessionContext, deviceResources)
        // The complete string is produced by its own formatter call from the collector,
        // deviceResources and config. It is not assembled from the fields set above, so it need
        // not match them word for word.
        completeDiagnosticsString = formatter.formattedDiagnosticsString(collector, deviceResources, config)
        // Build.MANUFACTURER and Build.MODEL are fixed for the running device, so this text is the
        // same on every update.
        deviceModelNameDiagnostic = formatter.formattedDeviceModelText(Build.MANUFACTURER, Build.MODEL)
    }
}
