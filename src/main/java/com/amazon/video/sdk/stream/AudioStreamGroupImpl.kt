/*
 * Holds the audio streams offered for playback and decides which one is active. updateActiveStream
 * first honors a user choice read from the presentation's playback controller. For live streams
 * that choice is the current audio language, otherwise it is the audio track id unless that is
 * "ALL", and either one is matched against stream ids. Without a choice, it returns the first
 * stream equal to a preferred matcher in both language and subtype, else the earliest
 * language-only match, else the track flagged default in the metadata, else the first stream, else
 * a generic default. The outcome depends on audioStreams, videoPresentation and
 * audioTrackMetadataList as they stand at the call.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.content.urlvending.AudioTrackMetadata
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer
import com.amazon.avod.util.DLog
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import java.util.Locale

/**
 * Implementation class for [AudioStreamGroup] interface
 *
 */
class AudioStreamGroupImpl(val audioStreamPreferencesProvider: StreamPreferencesProvider<AudioStreamMatcher>,
                           val liveLanguageTransformer: LiveLanguageTransformer = LiveLanguageTransformer()) : AudioStreamGroup {

    /**
     * Placeholder used before any update and whenever no streams exist. Its id formats to
     * "default_Dialog_0" and lowercases to "default_dialog_0".
     */
    val defaultAudioStream: AudioStream = AudioStreamData(
            id = String.format(
                "%s_%s_%s",
                "default",
                AudioType.Dialog,
                0
                                                ).lowercase(Locale.US) ,
            language = "default",
            type = AudioType.Dialog,
            matcher = AudioStreamMatcher("default", AudioType.Dialog),
            label = null,
            variants = emptyList(),
            activeVariant = null
                                                    )

    var currentAudioStream : AudioStream = defaultAudioStream
    val audioStreams : MutableList<AudioStream> = mutableListOf()
    var videoPresentation : VideoPresentation? = null
    /**
     * Metadata whose mIsDefaultTrack flag supplies the fallback track id when no preference
     * matches.
     */
    var audioTrackMetadataList: ImmutableList<AudioTrackMetadata> = ImmutableList.of()

    override fun getActiveStream(): AudioStream {
        return currentAudioStream
    }

    /**
     * Returns a snapshot copy, so callers cannot modify the internal list and do not see later
     * changes to it.
     */
    override fun getStreams(): List<AudioStream> {
        return ImmutableList.copyOf(audioStreams)
    }

    /**
     * Recomputes currentAudioStream. getActiveStream reflects a new selection only after this
     * runs.
     */
    fun updateActiveStream(){
        var userSelectedStream: AudioStream? = null
        // 1. If there is a user selection,
        if(videoPresentation != null) {
            val playbackNavigationManager = videoPresentation!!.player.playbackExperienceController
            val isLiveStream = videoPresentation!!.specification.isLiveStream
            try {
                // 1.a If playback session has a live stream
                if (isLiveStream) {
                    DLog.logf("AudioStreamGroup: stream identified as liveStream")
                    // 1.a.i. Match with the current audio language in case explicit audio selection is made.
                    if (playbackNavigationManager.currentAudioLanguage.isPresent) {
                        // first throws NoSuchElementException when no id matches. The catch below
                        // turns that into falling through to preference matching.
                        userSelectedStream = audioStreams.first { it.id == playbackNavigationManager.currentAudioLanguage.get() }
                    }
                } else{     // 1.b For non-live stream.
                    // If selection made through audio track selection API. Selection stored in audioTrackId
                    if (playbackNavigationManager.audioTrackId.isPresent &&
                        playbackNavigationManager.audioTrackId.orNull() != "ALL") {
                        DLog.logf("AudioStreamGroup: stream not identified as liveStream")
                        userSelectedStream = audioStreams.first { it.id == playbackNavigationManager.audioTrackId.get() }
                    }
                }
            } catch (e: NoSuchElementException) {
                DLog.logf("AudioStreamGroup: No matching AudioStream found. Resuming to get default active stream")
            }
        }
        // 2. Without a user selection, retrieve the audio stream with the best match for the client preferences.
        currentAudioStream = userSelectedStream ?: run {
            val audioStreamPreferences = audioStreamPreferencesProvider.get()
            // Absent when no track is flagged default. orNull then yields null, which no stream id
            // equals.
            val defaultAudioTrackId = audioTrackMetadataList.firstOrNull { it.mIsDefaultTrack }
                ?.let { Optional.of(it.mAudioTrackId) } ?: Optional.absent()

            // A stream matching only the language is kept as a fallback for a full match
            var partiallyMatchedStream: AudioStream? = null
            // Preference order outranks stream order. With matchers [en Dialog, fr Dialog] and
            // streams [fr Dialog, en Commentary], en Commentary becomes the partial match on the
            // first matcher. fr Dialog is then returned as a full match on the second matcher.
            for (matcher in audioStreamPreferences) {
                for (audioStream in audioStreams) {
                    if (matcher.language == audioStream.language) {
                        if (matcher.subType == audioStream.type) {
                            DLog.logf("AudioStreamGroup: Client preferences are mapped completely with language: %s, subtype: %s",
                                audioStream.language, audioStream.type)
                            return@run audioStream
                        }
                        // Only the earliest language match is kept, so a later matcher cannot
                        // replace the partial match found for an earlier one.
                        if (partiallyMatchedStream == null) {
                            partiallyMatchedStream = audioStream
                        }
                    }
                }
            }

            if (partiallyMatchedStream != null) {
                DLog.logf("AudioStreamGroup: Client preferences are mapped partially with language: %s, subtype: %s",
                    partiallyMatchedStream.language, partiallyMatchedStream.type)
                partiallyMatchedStream
            } else if (audioStreams.isNotEmpty()) {
                val defaultTrackStream = audioStreams.firstOrNull { it.id == defaultAudioTrackId.orNull() }
                if (defaultTrackStream != null) {
                    DLog.logf("AudioStreamGroup: Client preferences are not mapped. so selecting the default track with trackId: %s",
                        defaultTrackStream.id)
                    defaultTrackStream
                } else {
                    val firstStream = audioStreams.first()
                    DLog.logf("AudioStreamGroup: Client preferences are not mapped. No default track is defined for any stream. So falling back to first track in the list. TrackId: %s",
                        firstStream.id)
                    firstStream
                }
            } else {
                DLog.logf("AudioStreamGroup: Client preferences are not mapped. Selecting generic track with trackId: %s",
                    defaultAudioStream.id)
                defaultAudioStream
            }
        }

        DLog.logf("Current audio language is %s", currentAudioStream.language)
    }
}
