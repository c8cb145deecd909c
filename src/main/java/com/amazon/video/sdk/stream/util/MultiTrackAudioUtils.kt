package com.amazon.video.sdk.stream.util

import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.AudioType
import com.google.common.collect.ImmutableList

class MultiTrackAudioUtils {

    /**
     * Generates a list of multi-track audio ids from the given [AudioStreamMatcher]s.
     * Format of id will be: [language]_[audioType]_[channelCount]
     */
    fun generateAudioTrackIdsFromStreamMatchers(audioStreamMatchers: List<AudioStreamMatcher>): ImmutableList<String> {
        val audioTrackIds = mutableListOf<String>()
        // For example, a matcher with language "en" and subtype Dialog yields "en_dialog_0". Order
        // follows the input, duplicates are kept, and an empty input gives an empty list.
        audioStreamMatchers.forEach { matcher ->
            val audioType = when (matcher.subType) {
                AudioType.Commentary -> "commentary"
                AudioType.Descriptive -> "descriptive"
                AudioType.Dialog -> "dialog"
            }
            // Setting channelCount as 0 always.
            val audioTrackId = "%s_%s_%s".format(matcher.language, audioType, "0")
            audioTrackIds.add(audioTrackId)
        }
        return ImmutableList.copyOf(audioTrackIds)
    }

    /**
     * Get the initial audio track id.
     * If content passed is vod, then first value from preferredAudioTrackIds will be
     * used as initial value.
     * If content passed is live, then null is returned.
     *
     * @param content content config
     * @param preferredAudioTrackIds list of audio track ids in the decreasing order of preference
     * @return initial audio track id (if audio track is available else null)
     */
    fun getInitialAudioTrackId(content: ContentConfig, preferredAudioTrackIds: ImmutableList<String>): String? {
        // Live content always gets null, even when preferred ids exist.
        return when (content.videoType.isLive) {
            true -> null
            false -> when (preferredAudioTrackIds.isEmpty()) {
                // Index 0 is the most preferred id.
                false -> preferredAudioTrackIds[0]
                true -> null
            }
        }
    }

    companion object
}
