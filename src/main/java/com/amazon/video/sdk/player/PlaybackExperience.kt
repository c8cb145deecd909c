/*
 * Names the playback experiences a content configuration can list.
 */
package com.amazon.video.sdk.player

enum class PlaybackExperience {
    RapidRecap,
    Autoplay;

    companion object
}
