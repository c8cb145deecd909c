/*
 * Tracks the audio, video and timed-text stream groups of one player and passes stream and variant
 * changes to listener sets. The two inner listeners receive playback callbacks. A successful audio
 * track change refreshes the audio group and emits ActiveStreamChange. A video quality change
 * rebuilds the video variant list and emits ActiveVariantChange only when the resolved quality
 * differs. Audio selection goes through the video presentation's playback controller, while a
 * timed-text selection is posted to the group's main-thread handler and announced at once. The
 * groups and the presentation start null, and until they are assigned, callbacks and selections do
 * nothing.
 */
package com.amazon.video.sdk.stream

import android.content.Context
import com.amazon.avod.media.AudioFormat
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter
import com.amazon.avod.playback.AudioTrackChangeListener
import com.amazon.avod.playback.PlaybackEventContext
import com.amazon.avod.playback.PlaybackQualityChangedEventListener
import com.amazon.avod.util.DLog
import com.amazon.avod.util.SDKPlayerLogger
import com.amazon.video.sdk.player.EventListener
import com.amazon.video.sdk.player.PlayerConfig
import com.google.common.base.Optional

/**
 * Implementation of [StreamFeature].
 */
open class StreamFeatureImpl(
    config: PlayerConfig, reporter: AloysiusDiagnosticsReporter?,
    internal val aloysiusInteractionReporter: AloysiusInteractionReporter,
) : StreamFeature {

    inner class AudioTrackChangeListenerImpl() : AudioTrackChangeListener {

        override fun onAudioTrackChangeCompleted(status: AudioTrackChangeListener.Status) {
            // Only SUCCESS refreshes state and notifies listeners; any other status just logs, so
            // a failed switch produces no event.
            if (status == AudioTrackChangeListener.Status.SUCCESS) {
                DLog.logf("Audio track change complete")
                // Nothing happens while audioStreamGroup is null. updateActiveStream runs before
                // the event is built, so the event carries currentAudioStream as read after the
                // update.
                audioStreamGroup?.apply {
                    updateActiveStream()
                    onStreamEvent(
                        StreamEvent.ActiveStreamChange(
                            StreamType.Audio,
                            currentAudioStream
                        ),
                        streamChangeEventListenerSet,
                        streamChangeOneTimeEventListenerSet
                    )
                }
            } else {
                DLog.warnf("Failed to change audio track change")
            }
        }

        override fun onAudioTrackChangeStarted(
            currentTrackId: Optional<String>,
            desiredTrackId: Optional<String>,
        ) {
            // orNull turns an absent Optional into null, so the log shows null for a missing track
            // id.
            DLog.logf("Started audio track change from %s to %s", currentTrackId.orNull(), desiredTrackId.orNull())
        }
    }

    internal val audioTrackChangeListener: AudioTrackChangeListenerImpl = AudioTrackChangeListenerImpl()

    inner class PlaybackQualityChangedEventListenerImpl() : PlaybackQualityChangedEventListener {
        override fun onAudioQualityChanged(
            index: Int,
            format: AudioFormat?,
            context: PlaybackEventContext?,
        ) {
            // No-op
        }

        override fun onVideoQualityChanged(
            index: Int,
            resolution: VideoResolution?,
            availableResolutions: Array<out VideoResolution>?,
            context: PlaybackEventContext?,
        ) {
            // previousStreamQuality is read before activeVariant is overwritten below, which keeps
            // the comparison meaningful.
            videoStreamGroup?.also { videoStreamGroupImpl ->
                val previousStreamQuality = videoStreamGroupImpl.activeStream.activeVariant
                // A null list of available resolutions becomes an empty variant list rather than
                // failing.
                val updatedResolutions = availableResolutions ?: arrayOf()

                videoStreamGroupImpl.videoStream.activeVariant = videoStreamGroupImpl.resolveStreamQuality(resolution)
                // distinct drops repeats when several resolutions resolve to the same quality, so
                // two such resolutions yield one variant.
                videoStreamGroupImpl.videoStream.variants =
                    updatedResolutions.map { videoStreamGroupImpl.resolveStreamQuality(it) }.distinct()

                val newStreamQuality = videoStreamGroupImpl.resolveStreamQuality(resolution)

                // A callback repeating the current resolution resolves to the same quality and
                // emits nothing.
                if (previousStreamQuality != newStreamQuality) {
                    onStreamEvent(
                        StreamEvent.ActiveVariantChange(StreamType.Video, newStreamQuality),
                        variantChangeEventListenerSet,
                        variantChangeOneTimeEventListenerSet
                    )
                }
            }
        }

        override fun onDynamicRangeChange(isDynamicRange: Boolean) {
            // No-op
        }
    }

    internal val qualityChangeListener: PlaybackQualityChangedEventListenerImpl = PlaybackQualityChangedEventListenerImpl()

    /**
     * Android context taken from the player config.
     */
    internal val context: Context = config.context

    override val audioStreams: AudioStreamGroup?
        get() = audioStreamGroup
    override val timedTextStreams: TimedTextStreamGroup?
        get() = timedTextStreamGroup

    internal var audioStreamGroup: AudioStreamGroupImpl? = null
    internal var videoStreamGroup: VideoStreamGroupImpl? = null
    internal var timedTextStreamGroup: TimedTextStreamGroupImpl? = null
    internal var _videoPresentation: VideoPresentation? = null

    /**
     * Falls back to an empty list when the config has no features or no stream section.
     */
    internal var _audioStreamPreferences: List<AudioStreamMatcher> = config.features?.stream?.preferredAudioStreams.orEmpty()
    private var _timedTextStreamPreferences: List<TimedTextStreamMatcher> = config.features?.stream?.preferredTimedTextStreams.orEmpty()

    // Internal API
    internal var _timedTextConfig: TimedTextConfig = TimedTextConfigData()

    /**
     * Persistent listeners are called before one-time listeners. The one-time set is cleared only
     * after its loop, so each one-time listener hears exactly one event and the set is not changed
     * while it is being iterated.
     */
    private fun <E : StreamEvent> onStreamEvent(
        event: E,
        instantStreamEventListeners: Set<EventListener<E>>,
        oneTimeStreamEventListeners: MutableSet<EventListener<E>>
    ) {
        for (streamEventListener in instantStreamEventListeners) {
            streamEventListener.on(event)
        }

        for (streamEventListener in oneTimeStreamEventListeners) {
            streamEventListener.on(event)
        }

        oneTimeStreamEventListeners.clear()
    }

    override fun selectActiveAudioStream(stream: AudioStream) {
        SDKPlayerLogger.log("StreamFeature.selectActiveAudioStream(%s)", stream)
        // If no audio group is set, the comparison is against null and the request goes ahead.
        if (stream == audioStreamGroup?.currentAudioStream) {
            DLog.logf("Selected the active audio stream %s, ignoring", stream)
        } else {
            // No event is emitted here. The ActiveStreamChange arrives later through
            // audioTrackChangeListener once the switch succeeds. A null presentation or controller
            // makes this a silent no-op.
            _videoPresentation?.let { presentation ->
                presentation.player.playbackExperienceController
                    ?.changeAudio(stream.id, null, stream.language, presentation.specification.isLiveStream)
            }
        }
    }

    override fun selectActiveTimedTextStream(stream: TimedTextStream) {
        SDKPlayerLogger.log(
            "StreamFeature.selectActiveTimedTextStream(%s)",
            stream
        )
        if (stream == timedTextStreamGroup?.currentActiveStream) {
            DLog.logf(
                "Selected the active timed stream %s, ignoring",
                stream
            )
        } else {
            // Unlike audio, the event is sent right after posting. Because of that, a listener
            // reading currentActiveStream may still see the old stream until the main thread runs
            // the post.
            timedTextStreamGroup?.let { activeTimedTextStreamGroup ->
                // The switch itself is applied on the main thread
                activeTimedTextStreamGroup.mainThreadHandler.post {
                    activeTimedTextStreamGroup.currentActiveStream = stream
                }
                onStreamEvent(
                    StreamEvent.ActiveStreamChange(
                        StreamType.TimedText,
                        stream
                    ),
                    streamChangeEventListenerSet,
                    streamChangeOneTimeEventListenerSet
                )
            }
        }
    }

    /**
     * Persistent listener sets stay registered across events, while the OneTime sets below are
     * emptied by onStreamEvent after every dispatch of their event type.
     */
    private val streamChangeEventListenerSet: MutableSet<EventListener<StreamEvent.ActiveStreamChange>> =
        mutableSetOf<EventListener<StreamEvent.ActiveStreamChange>>()

    private val variantChangeEventListenerSet: MutableSet<EventListener<StreamEvent.ActiveVariantChange>> =
        mutableSetOf<EventListener<StreamEvent.ActiveVariantChange>>()

    private val streamChangeOneTimeEventListenerSet: MutableSet<EventListener<StreamEvent.ActiveStreamChange>> =
        mutableSetOf<EventListener<StreamEvent.ActiveStreamChange>>()

    private val variantChangeOneTimeEventListenerSet: MutableSet<EventListener<StreamEvent.ActiveVariantChange>> =
        mutableSetOf<EventListener<StreamEvent.ActiveVariantChange>>()

    /**
     * Each get returns the current _audioStreamPreferences field, so a reassignment of that field
     * is seen by later callers.
     */
    internal val audioStreamPreferencesProvider = object : StreamPreferencesProvider<AudioStreamMatcher> {
        override fun get(): List<AudioStreamMatcher> {
            return _audioStreamPreferences
        }
    }

    internal val timedTextStreamPreferencesProvider = object : StreamPreferencesProvider<TimedTextStreamMatcher> {
        override fun get(): List<TimedTextStreamMatcher> {
            return _timedTextStreamPreferences
        }
    }
}
