/*
 * Turns the state of a playback session into one-line text sections for a diagnostics overlay or
 * log. Each formatter reads from a DiagnosticDataCollector, its ContentSessionContext,
 * DeviceResources or the playback config. formattedDiagnosticsString calls sixteen of these
 * formatters in a fixed order and joins them behind one "Diagnostics:" prefix. The video and audio
 * sections look up the quality level at the stream's consumption head and rank it with
 * qualityStringFormat. Numbers are formatted with Locale.US, so decimal marks do not change with
 * the device locale, and the only stored value is the compiled regex.
 */
package com.amazon.avod.playback.smoothstream.diagnostics

import android.os.Build
import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel
import com.amazon.avod.content.urlvending.ContentUrl
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.playback.ContentType
import com.amazon.avod.playback.capability.DeviceResources
import com.amazon.avod.upscaler.UpscalerStatus
import com.amazon.avod.util.DataUnit
import com.google.common.base.Strings
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object DefaultDiagnosticsTextFormatter : DiagnosticsTextFormatter {

    override fun formattedDeliveryProtocolText(context: ContentSessionContext): String {
        // When the selector or its current URL is null, an empty string is passed to isDashUrl,
        // and any result other than DASH prints "smooth".
        return "Delivery Protocol: " + if (ContentUrl.isDashUrl(context.mContentUrlSelector?.currentContentUrl?.url ?: "")) "dash" else "smooth"
    }

    override fun formattedVideoStreamText(collector: DiagnosticDataCollector, deviceResources: DeviceResources): String {
        val context = collector.context
        val videoStream = context.mStreamSelections.mVideoStream
        val videoStreamIndex = videoStream.index
        val currentVideoQualityBitsPerSecond = collector.lastVideoBitrate
        // The consumption head is read per stream index and picks which set of quality levels the
        // lookups and the ranking use.
        val videoQualityLevelHeadIndex = context.mState.getConsumptionHead(videoStreamIndex)
        val framesPerSecond = collector.framesPerSecond

        // Finds the level at the head whose bitrate is at or above the last observed video
        // bitrate. A null result, or a level that is not a VideoQualityLevel, ends the method
        // early with "V: Invalid Quality".
        val videoQualityLevel = videoStream.getQualityLevelGreaterThanEqual(
                context.mState.getConsumptionHead(videoStreamIndex),
                currentVideoQualityBitsPerSecond) as? VideoQualityLevel
                ?: return "V: Invalid Quality"

        // Prints the ranked quality summary, the level's maximum width and height, the HDR flag of
        // the stream, fps to three decimals and the tunneled playback info as its string form.
        return String.format(Locale.US, "V: %s %dx%d %s %.3f fps %s",
                qualityStringFormat(
                        videoQualityLevel,
                        videoStream,
                        videoQualityLevelHeadIndex,
                        currentVideoQualityBitsPerSecond),
                videoQualityLevel.maxWidth,
                videoQualityLevel.maxHeight,
                if (videoStream.isHdr) "HDR" else "SDR",
                framesPerSecond,
                deviceResources.mTunneledPlaybackInfo)
    }

    override fun formattedAudioStreamText(collector: DiagnosticDataCollector): String {
        val context = collector.context
        val audioStream = context.mStreamSelections.mPrimaryAudioStreamAndQualityPair.mStreamIndex
        val audioBitrate = collector.lastAudioBitrate
        // This is the same at-or-above bitrate lookup as for video, without the cast. A missing
        // level returns "A: Invalid Quality".
        val audioQualityLevel = audioStream.getQualityLevelGreaterThanEqual(
                context.mState.getConsumptionHead(audioStream.index),
                audioBitrate)
                ?: return "A: Invalid Quality"

        return String.format(Locale.US, "A: %s",
                qualityStringFormat(
                        audioQualityLevel,
                        audioStream,
                        context.mState.getConsumptionHead(audioStream.index),
                        audioBitrate))
    }

    override fun formattedNativeHeapText(deviceResources: DeviceResources): String {
        // Byte counts are converted to megabytes as floats and printed with two decimals, used
        // first and maximum second.
        return String.format(Locale.US, "Native heap: %.2f MB / %.2f MB",
                DataUnit.BYTES.toMegaBytes(deviceResources.nativeHeapUsedSizeInBytes.toFloat()),
                DataUnit.BYTES.toMegaBytes(deviceResources.nativeHeapMaxSizeInBytes.toFloat()))
    }

    override fun formattedDeviceProfileNameText(deviceResources: DeviceResources): String {
        return "Device Profile Name: " + (deviceResources.mProfile.deviceProfileName
                ?: "")
    }

    override fun formattedDeviceModelText(manufacturer: String, model: String): String {
        return "Device Model: $manufacturer $model"
    }

    override fun formattedBufferingCountText(numberOfBufferingOccurrences: Int): String {
        return "Buffering Count: $numberOfBufferingOccurrences"
    }

    override fun formattedCdnInfoText(collector: DiagnosticDataCollector): String {
        val context = collector.context
        val diagnosticDataPoints = collector.diagnosticDataPoints
        val cdnSwitchedDataPoints = collector.cdnSwitchedDataPoints
        // The new CDN of the last entry in the switch list wins over the selector's CDN. The
        // selector is only consulted when no switch has been recorded.
        val currentCdn: String = if (!cdnSwitchedDataPoints.isEmpty()) {
            cdnSwitchedDataPoints.last().mNewCdn
        } else {
            // No CDN switch recorded yet, so fall back to the currently selected CDN
            context
                    .mContentUrlSelector
                    ?.currentContentUrl
                    ?.cdnName
                    ?: "N/A"
        }

        var throughput = "-"
        var latency = "-"

        // Both values stay "-" until at least one data point exists, and then come only from the
        // newest one. For example, a latency of 45,500,000 ns becomes "45", because TimeUnit
        // truncates toward zero. The kilobit throughput is also truncated by toLong.
        if (!diagnosticDataPoints.isEmpty()) {
            val lastDataPoint = diagnosticDataPoints.last()
            throughput = DataUnit.BITS.toKiloBits(lastDataPoint.mDownloadBitsPerSecond.toFloat()).toLong().toString()
            latency = TimeUnit.NANOSECONDS.toMillis(lastDataPoint.mLatencyInNanos).toString()
        }

        return String.format(Locale.US, "CDN: %s (%s Kbps, %s ms)", currentCdn, throughput, latency)
    }

    override fun formattedContentTypeText(deviceResources: DeviceResources, config: SmoothStreamingPlaybackConfig): String {
        // Live content adds the delay behind the live head, the manifest's minimum update period
        // and the config threshold converted from milliseconds to seconds through TimeSpan. It
        // also adds the legacy multi-period flag. Any other content type prints only its enum
        // name.
        val contentTypeName: String = if (ContentType.isLive(deviceResources.mContentType)) {
            String.format(Locale.US,
                    "%s (DBL: %d, MinUpdPeriod: manifest %d /config %d, RefreshForLegacy: %s)",
                    deviceResources.mContentType.name,
                    deviceResources.delayBehindLiveHeadInSeconds,
                    deviceResources.minimumUpdatePeriodInSeconds,
                    TimeSpan.fromMilliseconds(config.minUpdatePeriodToEnableManifestRefreshThresholdMillis.toLong()).totalSeconds,
                    config.multiPeriodManifestSupportForLegacyLiveStreamsEnabled.toString())
        } else {
            deviceResources.mContentType.name
        }

        return "Content Type: $contentTypeName"
    }

    override fun formattedSessionTypeText(context: ContentSessionContext): String {
        return "Session Type: " + context.mSessionType
    }

    override fun formattedLiveLookbackMetadataText(collector: DiagnosticDataCollector): String {
        val liveLookbackMetadata = collector.liveLookbackMetadata
        return if (liveLookbackMetadata != null) {
            String.format(Locale.US, "Live Lookback Metadata: %s", liveLookbackMetadata)
        } else {
            String.format(Locale.US, "Live Lookback Metadata: No Lookback Data")
        }
    }

    override fun formattedDroppedFramesText(collector: DiagnosticDataCollector): String {
        // Decoder and renderer drops are added into a single total.
        return String.format(Locale.US,
                "Frames Dropped: %d",
                collector.totalDecoderDroppedCount + collector.totalRendererDroppedCount)
    }

    override fun formattedRendererDrmSchemeText(collector: DiagnosticDataCollector): String {
        // A null renderer or DRM scheme prints as an empty string instead of "null".
        return String.format(Locale.US, "Renderer Scheme: %s | Drm Scheme: %s",
                collector.rendererScheme ?: "",
                collector.drmScheme ?: "")
    }

    override fun formattedJavaHeapText(deviceResources: DeviceResources): String {
        return String.format(Locale.US, "Java heap: %.2f MB / %.2f MB",
                deviceResources.currentApplicationMemoryUsageInMB,
                deviceResources.applicationMaxHeapSizeMaxHeapSizeInMB)
    }

    override fun formattedUpscalerDiagnosticText(collector: DiagnosticDataCollector): String {
        val diagnostics = collector.upscalerDiagnostics
        // The checks run in order: no diagnostics object, then any status other than SUPPORTED
        // (printed by name), then missing statistics. Statistics are requested only after the
        // status is SUPPORTED.
        if (diagnostics == null) {
            return String.format(Locale.US, "Upscaler: Not configured")
        }
        val status = diagnostics.getUpscalerStatus()
        if (status != UpscalerStatus.SUPPORTED) {
            return String.format(Locale.US, "Upscaler: Not supported: %s", status)
        }

        val upscalerStatistics = diagnostics.getUpscalerStatistics()
        if (upscalerStatistics == null) {
            return String.format(Locale.US, "Upscaler: Enabled, null statistics.")
        }

        // "NO-OP" marks a last rendered frame that was shown without upscaling.
        val lastRenderedFrameUpscaled = if (upscalerStatistics.isLastRenderedFrameUpscaled) "YES" else "NO-OP"
        return String.format(Locale.US,
                "Upscaler: Enabled, lastRenderedFrameUpscaled: %s, model: %s, device: %s, upscaledDimen(%s x %s), factor: %s, (upscaled %s/rendered %s), percentUpscaled %s, avgUpscaleTimeMs %s, avgUpscaleFactor %s",
                lastRenderedFrameUpscaled,
                upscalerStatistics.lastRenderedModelName,
                upscalerStatistics.lastRenderedDeviceType,
                upscalerStatistics.lastRenderedUpscaledWidth,
                upscalerStatistics.lastRenderedUpscaledHeight,
                upscalerStatistics.lastRenderedScaleFactor,
                upscalerStatistics.upscaledAndRenderedFrameCount,
                upscalerStatistics.renderedFrameCount,
                upscalerStatistics.percentUpscaled,
                upscalerStatistics.upscaleTimePerFrameMillis,
                upscalerStatistics.averageUpscaleFactor)
    }

    override fun formattedManifestUrlText(context: ContentSessionContext): String {
        return "Manifest URL: " + (context.mContentUrlSelector?.currentContentUrl?.url ?: "")
    }

    override fun formattedManifestTypeText(context: ContentSessionContext): String {
        val manifestUrl = context.mContentUrlSelector?.currentContentUrl?.url ?: ""

        if (manifestUrl == "") {
            return String.format(Locale.US, "Manifest Type: No manifest url")
        } else {
            // Both states come from plain substring checks on the URL. "/startover" is tested
            // before "/live", so ".../live/startover?aws.sessionId=1" gives "DAI - Timeshifting".
            // A URL with neither path gives "No DAI" followed by a trailing space.
            val daiState = if (manifestUrl.contains("aws.sessionId")) "DAI" else "No DAI"
            val timeshiftingState = when {
                manifestUrl.contains("/startover") -> "- Timeshifting"
                manifestUrl.contains("/live") -> "- No timeshifting"
                else -> ""
            }

            return String.format(Locale.US, "Manifest Type: %s %s", daiState, timeshiftingState)
        }
    }

    override fun formattedHeuristicText(context: ContentSessionContext, deviceResources: DeviceResources): String {
        // A missing heuristics object or settings id is treated as "NA". That gives "NA" as the
        // properties name and "Legacy" as the cluster.
        val settingsId = context.mHeuristics?.settingsId ?: "NA"
        val MiyagiMatcher = MIYAGI_INFO_REGEX.matcher(settingsId)
        // This is the part before the first underscore. It is used only when the regex finds no
        // match, for example "baseline_v2" gives "baseline" with cluster "Legacy".
        val heuristicName = settingsId.split("_")[0]
        val miyagiFound = MiyagiMatcher.find()

        // On a match, group 1 is everything before the "--". For example, "propsA--clusterB_v1"
        // gives "propsA".
        val miyagiPropertiesFile = if (miyagiFound) MiyagiMatcher.group(1) ?: "" else heuristicName
        val miyagiCluster = when {
            // This pattern has two groups, and group 2 needs at least one character. So any match
            // gives a cluster name, such as "clusterB" in the example above, and "Legacy" appears
            // only without a match.
            miyagiFound && MiyagiMatcher.groupCount() > 1 && !Strings.isNullOrEmpty(MiyagiMatcher.group(2)) -> MiyagiMatcher.group(2) ?: ""
            else -> "Legacy"
        }

        // The timeout and review strategy names are lowercased with Locale.US, so they do not
        // depend on the device locale.
        return String.format(Locale.US, "Heuristics: %s, Miyagi: %s, Cluster: %s, Timeout: %s, Review: %s",
                deviceResources.mHeuristicAlgorithm,
                miyagiPropertiesFile,
                miyagiCluster,
                deviceResources.mTimeoutStrategy.lowercase(Locale.US),
                deviceResources.mReviewProgressStrategy.lowercase(Locale.US))
    }

    override fun formattedDiagnosticsString(collector: DiagnosticDataCollector,
                                            deviceResources: DeviceResources,
                                            config: SmoothStreamingPlaybackConfig): String {
        // The sixteen placeholders match the sixteen section calls one to one. Adding or removing
        // a section means changing the format string and the argument list together.
        return String.format(
                Locale.US,
                "Diagnostics: %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s | %s",
                formattedDeliveryProtocolText(collector.context),
                formattedVideoStreamText(collector, deviceResources),
                formattedAudioStreamText(collector),
                formattedBufferingCountText(collector.bufferingCount),
                formattedJavaHeapText(deviceResources),
                formattedNativeHeapText(deviceResources),
                formattedDroppedFramesText(collector),
                formattedUpscalerDiagnosticText(collector),
                formattedRendererDrmSchemeText(collector),
                formattedDeviceProfileNameText(deviceResources),
                formattedDeviceModelText(Build.MANUFACTURER, Build.MODEL),
                formattedSessionTypeText(collector.context),
                formattedCdnInfoText(collector),
                formattedContentTypeText(deviceResources, config),
                formattedHeuristicText(collector.context, deviceResources),
                formattedManifestUrlText(collector.context))
    }

    /**
     * The level is matched by reference identity (===), not equality, against the list from
     * getSortedQualityLevels for the given head. Its 1-based position is printed, or -1 when that
     * exact object is not in the list. The bitrate is divided by 1000 with integer division, so
     * 4,500,000 bps at position 3 of 6 prints the fourCC, "4500 kbps (3/6)", and 999 bps prints "0
     * kbps".
     */
    fun qualityStringFormat(videoQualityLevel: QualityLevel,
                            videoStream: StreamIndex,
                            videoQualityLevelHeadIndex: Int,
                            currentVideoQualityBitsPerSecond: Int): String {
        var qualityIndex = -1
        for (i in 0 until videoStream.getSortedQualityLevels(videoQualityLevelHeadIndex).size) {
            if (videoQualityLevel === videoStream.getSortedQualityLevels(videoQualityLevelHeadIndex)[i]) {
                qualityIndex = i + 1
                break
            }
        }

        return String.format(Locale.US, "%s %d kbps (%d/%d)",
                videoQualityLevel.fourCC,
                currentVideoQualityBitsPerSecond / 1000,
                qualityIndex,
                videoStream.getSortedQualityLevels(videoQualityLevelHeadIndex).size)
    }

    @JvmField
    val MIYAGI_INFO_REGEX: Pattern = Pattern.compile("(\\S+)--(\\S+)_\\S+")
}
