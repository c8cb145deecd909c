/*
 * Builds a download request from a player content config and queues it with the download manager.
 * Any ContentConfig reaching this path must be a ContentConfigData: the method casts to it
 * unchecked, then reads its title, session context and token. The builder is filled with the
 * title, the mapped quality, audio track ids derived from the audio matchers, and both matcher
 * lists as JSON text. Only then is the request built and queued. The two request exceptions come
 * back as a Result carrying an error instead of being thrown.
 */
package com.amazon.video.sdk.download

import android.content.Context
import com.amazon.avod.json.JacksonCache
import com.amazon.avod.media.AudioFormat
import com.amazon.avod.media.error.StandardErrorCode
import com.amazon.avod.userdownload.GeneralDownloadConfig
import com.amazon.avod.userdownload.PlaybackDownload
import com.amazon.avod.userdownload.PlaybackDownloadRequest
import com.amazon.avod.userdownload.PlaybackDownloads
import com.amazon.avod.userdownload.internal.PlaybackDownloadManager
import com.amazon.avod.userdownload.reporting.QueueCause
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.error.PlaybackErrorImpl
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.TimedTextStreamMatcher
import com.amazon.video.sdk.stream.util.MultiTrackAudioUtils
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList

class DownloadEnqueueUserDownload {
    /**
     * The download queued, or the error that kept it from being queued.
     */
    class Result(val download: PlaybackDownload?, val error: PlaybackError?)

    companion object {
        /**
         * One shared instance, used by every call to turn audio matchers into audio track ids.
         */
        @JvmField
        val mtaUtils = MultiTrackAudioUtils()

        /**
         * Queues a new download of the title of the config in the given quality, with the audio
         * tracks its matchers pick; the stream matchers are kept with the download so that it
         * plays back with the same choice.
         */
        @JvmStatic
        fun enqueueDownloadOrError(
            config: ContentConfig,
            downloadQuality: DownloadQuality,
            context: Context,
            audioStreamMatchers: List<AudioStreamMatcher>?,
            timedTextStreamMatchers: List<TimedTextStreamMatcher>?,
            downloadManager: PlaybackDownloadManager
        ): Result {
            // Unchecked cast, so any other ContentConfig implementation fails here with
            // ClassCastException before anything is queued.
            val configData = config as ContentConfigData
            val builder = PlaybackDownloadRequest.Builder(
                PlaybackDownloads.getInstance().getLocationConfig(), GeneralDownloadConfig.SingletonHolder.INSTANCE, false
            )
            builder.mTitleId = configData.titleId
            builder.mMediaQuality = DownloadQuality.downloadQualityToMediaQuality(downloadQuality)
            builder.mAudioFormat = AudioFormat.DEFAULT
            // When no audio matchers are given, the request carries an empty track list rather
            // than null.
            builder.mAudioTrackIds = audioStreamMatchers?.let { mtaUtils.generateAudioTrackIdsFromStreamMatchers(it) }
                ?: ImmutableList.of()
            builder.mSessionContext = configData.sessionContext
            // Guava's Optional.of rejects null, so the config must carry a playback token.
            builder.mPlayerSDKPlaybackToken = Optional.of(configData.playbackToken)
            // The matchers are kept as JSON text; DownloadFeatureImpl reads this text back with
            // the same mapper to rebuild the matcher list for the operation. A null list is stored
            // as absent.
            builder.mPlayerSDKAudioStreamMatchers =
                Optional.fromNullable(audioStreamMatchers?.let { JacksonCache.OBJECT_MAPPER.writeValueAsString(it) })
            builder.mPlayerSDKTimedTextStreamMatchers =
                Optional.fromNullable(timedTextStreamMatchers?.let { JacksonCache.OBJECT_MAPPER.writeValueAsString(it) })
            return try {
                // The request is built from the builder only here, after every field above has
                // been set.
                Result(downloadManager.queue(PlaybackDownloadRequest(builder), QueueCause.SDK_QUEUE), null)
            } catch (e: PlaybackDownloadRequest.IllegalPlaybackDownloadRequestException) {
                DLog.exceptionf(e, "DWNLD_SDK Illegal download request for %s", configData.titleId)
                // An illegal request and a duplicate both produce the same error code; only the
                // log line tells them apart.
                Result(null, PlaybackErrorImpl(code = StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR, context = context))
            } catch (e: PlaybackDownloadRequest.DuplicatePlaybackDownloadRequestException) {
                DLog.exceptionf(e, "DWNLD_SDK %s is already downloaded or queued", configData.titleId)
                Result(null, PlaybackErrorImpl(code = StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR, context = context))
            }
        }
    }
}
