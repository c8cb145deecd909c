/*
 * Gives the overlay one text per section through methods that take no arguments. updateDiagnostics
 * is the only method that takes the DiagnosticDataCollector, so data from the collector reaches
 * the sections through that call.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

/**
 * The text of each section of the diagnostics overlay, updated from the diagnostic data collector.
 */
interface AmazonPlayerDiagnosticsViewModel {
    fun deliveryProtocolDiagnosticString(): String

    fun audioStreamDiagnosticString(): String

    fun videoStreamDiagnosticString(): String

    fun bufferingCountDiagnosticString(): String

    fun javaHeapDiagnosticString(): String

    fun nativeHeapDiagnosticString(): String

    fun droppedFramesDiagnosticString(): String

    fun upscalerDiagnosticString(): String

    fun rendererDrmSchemeDiagnosticString(): String

    fun deviceProfileNameDiagnosticString(): String

    fun deviceModelDiagnosticString(): String

    fun sessionTypeDiagnosticString(): String

    fun cdnInfoDiagnosticString(): String

    fun contentTypeDiagnosticString(): String

    fun heuristicsDiagnosticString(): String

    fun manifestUrlDiagnosticString(): String

    fun manifestTypeDiagnosticString(): String

    fun completeDiagnosticsString(): String

    fun liveLookbackMetadataDiagnosticString(): String

    /**
     * Takes the same collector type that DiagnosticUpdateListener receives, so a listener can pass
     * it straight on.
     */
    fun updateDiagnostics(collector: DiagnosticDataCollector)
}
