/*
 * Turns a ContentConfig into the player's VideoOptions and VideoSpecification. createVideoSpec
 * fills a specification builder from the content config, the device audio format and a quality cap
 * for the current network. When playback resources are already fetched, they override the duration
 * and supply Sye URLs, live lookback data and a content ID. With concurrent playback enabled it
 * also pins a renderer scheme, which first blocks until media system initialization finishes.
 */
package com.amazon.video.sdk.player.util

import com.amazon.atvplaybackresource.SyeUrlResponse
import com.amazon.avod.connectivity.NetworkConnectionManager
import com.amazon.avod.content.urlvending.EPrivacyConsentData
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.audioformat.AudioFormatProvider
import com.amazon.avod.media.playback.VideoOptions
import com.amazon.avod.media.playback.VideoSpecification
import com.amazon.avod.playbackclient.config.PlaybackConfig
import com.amazon.avod.playbackresource.PlaybackResourcesInterface
import com.amazon.avod.settings.StreamingConnectionSetting
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.PositionConfig
import com.amazon.video.sdk.player.timeline.TimeUnit
import com.amazon.video.sdk.player.toPlayersContentType
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList

open class VideoSpecUtil {

    companion object {
        /**
         * One audio format provider is shared by every spec this class builds.
         */
        @JvmField
        val audioFormatProvider: AudioFormatProvider = AudioFormatProvider.SingletonHolder.INSTANCE
    }

    /**
     * Only the session context is carried over, and every other option keeps the builder default.
     */
    internal fun createVideoOptions(content: ContentConfig): VideoOptions {
        return VideoOptions.newBuilder().apply {
            setSessionContext(content.sessionContext)
        }.build()
    }

    internal fun createVideoSpec(
        content: ContentConfig,
        duration: TimeSpan? = null,
        preferredAudioTrackIds: ImmutableList<String>,
        primaryAudioTrackId: String? = null,
        playbackResources: PlaybackResourcesInterface? = null,
        isConcurrentPlaybackSupported: Boolean = false
    ): VideoSpecification {

        val builder = VideoSpecification.newBuilder().apply {
            mAudioFormat = audioFormatProvider.determineAudioFormat()
            mContentType = toPlayersContentType(content.videoType)
            val networkCappedQuality = PlaybackConfig.SingletonHolder.INSTANCE
                .getStreamingQualityForNetwork(NetworkConnectionManager.getInstance().cachedNetworkInfo.mNetworkType)
            // Uses the quality configured for the cached network type, and falls back to BEST when
            // no setting exists for it.
            mMediaQuality = networkCappedQuality.or(StreamingConnectionSetting.BEST).mMediaQuality
            mMimeType = "video/aiv-asin"
            // A non-null positionConfig wins outright, so content.position is then ignored. In
            // both branches live content with no position starts at the live point, a position of
            // 0 or more is read as milliseconds, and anything else starts at 0. For example, a VOD
            // with position -5 or null begins at 0.
            mStartTime = when {
                content.positionConfig == null -> {
                    when {
                        content.videoType.isLive() && content.position == null -> PositionConfig.LIVE_POINT
                        (content.position ?: -1) >= 0 -> TimeSpan.fromMilliseconds(content.position!!)
                        else -> TimeSpan.fromMilliseconds(0)
                    }
                }
                else -> when {
                    content.videoType.isLive() && content.positionConfig!!.position == null -> PositionConfig.LIVE_POINT
                    ((content.positionConfig!!.position) ?: -1) >= 0 -> TimeSpan.fromMilliseconds(content.positionConfig!!.position!!)
                    else -> TimeSpan.fromMilliseconds(0)
                }
            }
            // Only an ENCODE_MILLIS position is copied here, and -1 means no encode time;
            // mStartTime above reads the same value whatever its time unit.
            mEncodeTimeMs = when {
                content.positionConfig != null
                    && content.positionConfig!!.timeUnit.equals(TimeUnit.ENCODE_MILLIS)
                    && content.positionConfig!!.position != null -> content.positionConfig!!.position!!
                else -> -1
            }
            mTitleId = content.titleId
            mDuration = duration
            mPreferredAudioTrackIds = preferredAudioTrackIds
            mPlaybackToken = content.playbackToken
            mPlaybackEnvelope = content.playbackEnvelope
            // The audio track list and the preferred list both get the same IDs.
            mAudioTrackIds = preferredAudioTrackIds
            mPrimaryAudioTrackId = primaryAudioTrackId
            mDoNotUseStoredAssets = content.doNotUseStoredAssets
            mShowAds = content.showAds
            setEPrivacyConsent(content.dataPrivacy?.gdprPrivacyConsent ?: EPrivacyConsentData.EMPTY)
            mIsConcurrentPlaybackSupported = isConcurrentPlaybackSupported
            when (playbackResources) {
                null -> Unit
                else -> {
                    // Replaces the duration passed in with the duration of the first content URL;
                    // Optional.get and get(0) throw if the URLs are absent or the list is empty.
                    mDuration = TimeSpan.fromMilliseconds(playbackResources.audioVideoUrls.get().mContentUrls.get(0).durationMillis)
                    // The cast throws ClassCastException for any other ContentConfig type.
                    // forceDash clears the Sye URLs; otherwise they are set only when present and
                    // left unchanged when absent.
                    if (!(content as ContentConfigData).forceDash) {
                        val syeUrls: Optional<SyeUrlResponse> = playbackResources.syeUrls
                        if (syeUrls.isPresent) {
                            mSyeUrls = syeUrls.get()
                        }
                    } else {
                        mSyeUrls = null
                    }
                    val responseTitleRendition = playbackResources.responseTitleRendition
                    mLiveLookbackMetadata = playbackResources.liveLookbackMetadata
                    // mVCID is set only when both the title rendition and its content ID are
                    // present.
                    val vcid = responseTitleRendition.orNull()?.contentId?.orNull()
                    if (vcid != null) {
                        mVCID = vcid
                    }
                }
            }
            if (isConcurrentPlaybackSupported) {
                // This is null when VISUAL_ON is not an unblocked software DRM scheme, and the log
                // line then prints null.
                mRendererSchemeTypeString =
                    ConcurrentPlaybackUtil.getRendererSchemeForConcurrentPlayback()?.toString()
                DLog.logf("Overriding RendererScheme to %s for concurrent playback".format(mRendererSchemeTypeString))
            }
        }
        return builder.build()
    }
}
