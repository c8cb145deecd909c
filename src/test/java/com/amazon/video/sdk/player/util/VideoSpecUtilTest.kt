/*
 * Builds a video spec for a title with concurrent playback supported and checks that no renderer
 * scheme is chosen on the Robolectric device.
 */
package com.amazon.video.sdk.player.util

import com.amazon.video.sdk.player.ContentConfigData
import com.amazon.video.sdk.startSdk
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoSpecUtilTest {
    /** Concurrent playback on a device without an unblocked VisualOn scheme leaves the scheme unset. */
    @Test
    fun concurrentPlaybackWithoutSoftwareSchemeLeavesSchemeUnset() {
        // Called only for its side effect; the returned SDK object is not used.
        startSdk(RuntimeEnvironment.getApplication())
        val spec = VideoSpecUtil().createVideoSpec(ContentConfigData("token", "title-1", 0L),
            preferredAudioTrackIds = ImmutableList.of(), isConcurrentPlaybackSupported = true)
        assertNull(spec.mRendererSchemeTypeString)
    }
}
