/*
 * Checks a 5-byte audio sample that needs backing and sits in a 64-byte buffer. It is submitted to
 * the byte-buffer source and must be read back with its own size and contents, not with the
 * buffer's capacity.
 */
package com.amazon.avod.media.playback.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ByteBuffersMediaSourceAdapterTest {

    @Test
    public void backedSampleInLargerBufferIsReadWithItsOwnSize() throws Exception {
        ConfigRegistry.SingletonHolder.sInstance = new ConfigRegistry();
        ConfigRegistry.SingletonHolder.sInstance.mAppContext = RuntimeEnvironment.getApplication();
        final ByteBuffersMediaSourceAdapter source = new ByteBuffersMediaSourceAdapter(true, new AudioTrackAdapter());

        // A 5-byte sample in a reused 64-byte buffer, copied because it needs backing.
        final byte[] bytes = {1, 2, 3, 4, 5};
        final SampleHolder holder = new SampleHolder();
        holder.mType = SampleType.AUDIO_SAMPLE;
        holder.mNeedsBacking = true;
        holder.mData = ByteBuffer.allocate(64);
        // After flip the position is 0 and the limit is 5, while the capacity stays 64.
        holder.mData.put(bytes).flip();
        holder.mSize = bytes.length;
        source.submitSample(holder);

        final ByteBuffer out = ByteBuffer.allocate(64);
        // The read reports 5, the sample size, and leaves out's position just past the bytes it
        // wrote.
        assertEquals(bytes.length, source.readSampleData(out).getSize());
        final byte[] read = new byte[out.position()];
        // Flip makes the written bytes readable from the start before they are compared.
        out.flip();
        out.get(read);
        assertArrayEquals(bytes, read);
    }
}
