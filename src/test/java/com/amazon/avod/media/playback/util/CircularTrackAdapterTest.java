/*
 * Checks that both the audio adapter and the AV1 video adapter refuse a sample that fits the
 * ring's capacity but not its free space. Each returns 0 bytes written and leaves the ring's byte
 * count unchanged.
 */
package com.amazon.avod.media.playback.util;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircularTrackAdapterTest {

    @Test
    public void audioSampleLargerThanFreeSpaceOfRingIsNotWritten() {
        // An 8-byte ring holding 5 bytes has 3 free; a 4-byte sample fits its capacity but not
        // its free space.
        final CircularByteBuffer ring = new CircularByteBuffer(8);
        ring.put(new byte[5], 0, 5);
        final ByteBuffer sample = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});

        // The third argument is the sample size, 4, which exceeds the 3 free bytes, so 0 comes
        // back. An mBytesInBuffer still at 5 shows that no part of the sample was written.
        assertEquals(0, new AudioTrackAdapter().writeAdaptedSample(sample, ring, 4));
        assertEquals(5, ring.mBytesInBuffer);
    }

    @Test
    public void av1SampleLargerThanFreeSpaceOfRingIsNotWritten() {
        // Unlike the audio case, this case first sets a registry with the app context before
        // building the video adapter.
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
        final CircularByteBuffer ring = new CircularByteBuffer(8);
        ring.put(new byte[5], 0, 5);
        final ByteBuffer sample = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});

        // The same 8-byte ring with 5 bytes used, this time through the adapter built for the
        // "av01" codec string.
        assertEquals(0, new VideoTrackAdapter("av01").writeAdaptedSample(sample, ring, 4));
        assertEquals(5, ring.mBytesInBuffer);
    }
}
