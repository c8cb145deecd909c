/*
 * Caps video quality for high-frame-rate content by codec. Per-codec bitrate and resolution caps
 * are cached from a quality holder, and selectQuality lowers the proposed level when a level
 * within those caps has a lower bitrate. initialize must run first: it stores the session context,
 * registers for cap updates and rebuilds the holder's bitrate-to-resolution mapping from the
 * manifest. update() refreshes the four cached caps, and levels whose codec is neither H264 nor
 * H265 pass through unchanged.
 */
package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.content.ContentSessionContext
import com.amazon.avod.content.smoothstream.manifest.QualityLevel
import com.amazon.avod.content.smoothstream.manifest.StreamIndex
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.util.DLog

class HighFrameRateCappedQualitySelectionComponent constructor(@JvmField val qualityHolder: HighFrameRateQualityHolderInterface) : StreamingBitrateSelectionComponent, QualityCappingUpdateListener {
    @JvmField
    var avcDeviceBitrateCap: Int? = qualityHolder.getBitrateCap(VideoStreamType.H264.fourCC)
    @JvmField
    var avcDeviceResolutionCap: VideoResolution.ResolutionBand = getResolutionCap(VideoStreamType.H264.fourCC)

    /**
     * Set only by initialize; calling selectQuality before that throws because the property is
     * uninitialized.
     */
    lateinit var contentSessionContext: ContentSessionContext
    @JvmField
    var hevcDeviceBitrateCap: Int? = qualityHolder.getBitrateCap(VideoStreamType.H265.fourCC)
    @JvmField
    var hevcDeviceResolutionCap: VideoResolution.ResolutionBand = getResolutionCap(VideoStreamType.H265.fourCC)

    /**
     * Returns the static device cap unless dynamic capping is on and the dynamic cap meets or
     * exceeds the static cap's minimum width and height, in which case the dynamic cap wins.
     */
    fun getResolutionCap(frameWorkType: String): VideoResolution.ResolutionBand {
        val deviceResolutionCap = this.qualityHolder.getStaticResolutionCap(frameWorkType)
        val localResolutionCap = this.qualityHolder.getDynamicResolutionCap(frameWorkType)
        if (!this.qualityHolder.shouldApplyDynamicQualityCap || !localResolutionCap.satisfiesOrExceeds(deviceResolutionCap.minWidth, deviceResolutionCap.minHeight)) {
            return deviceResolutionCap
        }
        return localResolutionCap
    }

    override fun initialize(context: ContentSessionContext) {
        this.contentSessionContext = context

        // Clearing and then registering leaves this component in the holder's listener list, with
        // update() as its callback.
        this.qualityHolder.clearBitrateCappingUpdateListenersList()
        this.qualityHolder.registerBitrateCappingUpdateListener(this)

        val videoStream: StreamIndex? = this.contentSessionContext.mManifest.videoStream
        if (videoStream != null) {
            val sortedQualityLevels: Array<QualityLevel?> = videoStream.getSortedQualityLevels(videoStream.index)
            // Clearing first drops mappings from any earlier manifest before the current video
            // levels are added.
            this.qualityHolder.clearBitrateResolutionMapping()
            for (qualityLevel in sortedQualityLevels) {
                if (qualityLevel != null && qualityLevel is VideoQualityLevel) {
                    val videoQualityLevel = qualityLevel
                    this.qualityHolder.addBitrateResolutionMapping(qualityLevel.bitrate, videoQualityLevel.maxWidth, videoQualityLevel.maxHeight, qualityLevel.fourCC)
                }
            }
        }
    }

    override fun selectQuality(state: StreamingBitrateSelectionState, currentQualityLevel: QualityLevel): QualityLevel {
        val videoStream = this.contentSessionContext.mManifest.videoStream
        // Throws if the state has no stream; non-video streams are never capped.
        if (!state.mStream!!.isVideo) {
            return currentQualityLevel
        }
        if (videoStream == null || !this.qualityHolder.isHighFrameRate(videoStream.maxFrameRate)) {
            return currentQualityLevel
        }
        // Live content is capped only when live capping is on; non-live content only when non-live
        // capping is on, checked next.
        if (this.contentSessionContext.mVideoSpec.isLiveStream() && !this.qualityHolder.shouldApplyHFRCappingLive) {
            return currentQualityLevel
        }
        if (this.contentSessionContext.mVideoSpec.isLiveStream() || this.qualityHolder.shouldApplyHFRCappingNonLive) {
            var qualityLevelFinal: QualityLevel = currentQualityLevel
            val qualityLevels: Array<QualityLevel?> = state.mStream!!.getSortedQualityLevels(state.mStream!!.getIndex())

            //Based upon bitrate
            var bitrateCap: Int? = null
            if (qualityLevelFinal.fourCC == VideoStreamType.H264.fourCC) {
                bitrateCap = this.avcDeviceBitrateCap

            } else if (qualityLevelFinal.fourCC == VideoStreamType.H265.fourCC) {
                bitrateCap = this.hevcDeviceBitrateCap

            }

            if (bitrateCap != null) {
                var qualityLevel: QualityLevel? = null
                // Keeps the last level in sorted order whose bitrate is at most the cap, across
                // every codec in the stream.
                for (qualityLevelTmp in qualityLevels) {
                    if (qualityLevelTmp is VideoQualityLevel) {
                        val videoQualityLevel = qualityLevelTmp
                        if (videoQualityLevel.bitrate <= bitrateCap) {
                            qualityLevel = qualityLevelTmp
                        }
                    }
                }

                // Only lowers: with cap 6000, levels 2000, 5000, 9000 and current 8000 the result
                // is 5000; with current 4000 the current level stays.
                if (qualityLevel != null && qualityLevel.bitrate < qualityLevelFinal.bitrate) {
                    qualityLevelFinal = qualityLevel
                }
            }

            //Based upon resolution
            var resolutionCap: VideoResolution.ResolutionBand = VideoResolution.ResolutionBand.UNKNOWN
            // Uses the codec of the level after the bitrate step, which may differ from the
            // proposed level's codec.
            if (qualityLevelFinal.fourCC == VideoStreamType.H264.fourCC) {
                resolutionCap = this.avcDeviceResolutionCap

            } else if (qualityLevelFinal.fourCC == VideoStreamType.H265.fourCC) {
                resolutionCap = this.hevcDeviceResolutionCap
            }
            // UNKNOWN means no resolution cap, so this step is skipped.
            if (resolutionCap !== VideoResolution.ResolutionBand.UNKNOWN) {
                var qualityLevel: QualityLevel? = null
                for (qualityLevelTmp in qualityLevels) {
                    if (qualityLevelTmp is VideoQualityLevel) {
                        val videoQualityLevel = qualityLevelTmp
                        // Keeps the last level in sorted order whose maximum width and height the
                        // cap allows.
                        if (resolutionCap.doesNotExceed(videoQualityLevel.maxWidth, videoQualityLevel.maxHeight)) {
                            qualityLevel = qualityLevelTmp
                        }
                    }
                }
                // As with bitrate, a match replaces the pick only if its bitrate is lower.
                if (qualityLevel != null && qualityLevel.bitrate < qualityLevelFinal.bitrate) {
                    qualityLevelFinal = qualityLevel
                }
            }
            return qualityLevelFinal
        }
        return currentQualityLevel
    }

    /**
     * Re-reads all four caps from the holder so later selectQuality calls use the new limits;
     * resolution caps again go through getResolutionCap.
     */
    override fun update() {
        this.avcDeviceBitrateCap = this.qualityHolder.getBitrateCap(VideoStreamType.H264.fourCC)
        this.avcDeviceResolutionCap = getResolutionCap(VideoStreamType.H264.fourCC)
        this.hevcDeviceBitrateCap = this.qualityHolder.getBitrateCap(VideoStreamType.H265.fourCC)
        this.hevcDeviceResolutionCap = getResolutionCap(VideoStreamType.H265.fourCC)
        DLog.logf("Modified HFRQualityCap AVC maxBitrate " + this.avcDeviceBitrateCap + " maxResolution " + this.avcDeviceResolutionCap)
        DLog.logf("Modified HFRQualityCap HEVC maxBitrate " + this.hevcDeviceBitrateCap + " maxResolution " + this.hevcDeviceResolutionCap)
    }

    /**
     * Runs after the cap properties above are initialized, so the logged values are the computed
     * caps.
     */
    init {
        DLog.logf("HFRQualityCap AVC maxBitrate " + this.avcDeviceBitrateCap + " maxResolution " + this.avcDeviceResolutionCap)
        DLog.logf("HFRQualityCap HEVC maxBitrate " + this.hevcDeviceBitrateCap + " maxResolution " + this.hevcDeviceResolutionCap)
    }
}
