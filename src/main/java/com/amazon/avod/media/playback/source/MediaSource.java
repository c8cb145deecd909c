package com.amazon.avod.media.playback.source;

import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleHolder;

import java.nio.ByteBuffer;

/**
 * All media sources will be provide a bundle of samples (e.g., mp4 soup)
 * to the {@link MediaSourceSampleFeed} class which is used by renderers to get there samples.
 * Media sources are responsible for reading data from its specific media format
 * and creating {@link SampleHolder} that represents the samples inside the
 * media. These {@link SampleHolder} will be used by media sources only
 * The actual data is initialized by the renderer and passed to the media source
 * to fill in. This avoids the need to do lots of copying for each sample when
 * the actual sample data should not need to change and can therefore be
 * manipulated in the decoder.
 */
public interface MediaSource {
    /**
     * @return true if completely parsed the media source data
     */
    public boolean hasReadEndOfStream();
    
    /**
     * Get the current sample data. The
     * {@link ByteBuffer} is already set to the correct read location and size.
     * the {@link SampleMetadata} may contain extra fields like
     * encryption related fields to help the decoder. If these fields are null
     * they can be ignored.
     *
     * @param writeableBuffer {@link ByteBuffer}
     * @return the {@link SampleMetadata} of the current sample
     */
    public SampleMetadata readSampleData(final ByteBuffer writeableBuffer) throws PlaybackException;
    
    /**
     * Get the current sample's timestamp in microseconds.
     *
     * @return the sample's timestamp in microseconds
     */
    public long getSampleTimeUs();
    
    /**
     * Advance to the next sample.
     */
    public void advance();
    
    /**
     * Releases the native resources associated with an instance of this class. Always a good idea to tear things down.
     */
    public void dispose();

    /**
     * Returns the total capacity of the {@link MediaSource}, in bytes.
     */
    public long getCapacityBytes();

    /**
     * Returns the capacity of the {@link MediaSource}, as a time quantity.
     */
    public long getCapacityUs();

    /**
     * Returns how much media is currently in buffered in this source,
     * as a time quantity.
     */
    long getBufferedTimeUs();

    /**
     * Returns how many bytes are currently in buffered in this source.
     */
    long getBufferedBytes();

    /**
     * Returns true if there is more data available.
     */
    boolean hasNext();

    /**
     * Inserts a sample into the source.
     * This depends on the actual implementation what happens with the
     * sample.
     *
     * @param sampleHolder the sample holder object
     * @throws PlaybackException
     */
    void submitSample(final SampleHolder sampleHolder) throws PlaybackException;

    /**
     * Returns the current state of the capacity, ensuring whether there is still
     * space available to put more samples into the source.
     *
     * @return true if there is more space available to put samples into the source.
     */
    boolean hasCapacityForMoreSamples();

    /**
     * Flushes all the processed buffer data. After this operation it is not possible
     * to consume samples from the buffer.
     */
    void flush();

    /**
     * Returns the steady clock time for the last received sample in nanoseconds.
     */
    long getLastSubmittedTimeInNanos();
}
