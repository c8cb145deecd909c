package com.amazon.avod.playback;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.ImageDownloader;
import com.amazon.avod.content.smoothstream.SampleStreamState;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;

/**
 * Service provider interface (SPI) for the logical playback session, a single journey from start to (possible) finish.
 */
public interface PlaybackSessionProtocol {

    /**
     * Supplies the session context, content accessor and ready-to-watch state that the session
     * works from. The other methods of this interface read from these objects.
     */
    public void initialize(
            final ContentSessionContext sessionContext,
            final ContentAccessor contentAccessor,
            final ReadyToWatch readyToWatch);

    /**
     * Start playback at the given {@link TimeSpan}.
     *
     * @param startTime
     * @return the {@link TimeSpan} representing the playback position playback is starting at.
     * @throws ContentException
     */
    public TimeSpan start(final TimeSpan startTime) throws ContentException;

    /**
     * Stop playback.
     */
    public void stop();

    /**
     * Seek to a playback time.
     *
     * @param position
     * @param isSeekInResume
     * @return position where playback actually started at
     */
    public TimeSpan seekTo(final TimeSpan position, boolean isSeekInResume) throws ContentException;

    /**
     * Dispose of the playback session.
     */
    public void dispose();

    /**
     * Returns the maximum buffer size in milliseconds to hold in the front of the play position
     *
     * @return max buffer size
     */
    public long getMaxFrontBufferSizeInMillis();

    /**
     * Returns the maximum buffer size in milliseconds to hold in the back of the play position
     *
     * @return max buffer size
     */
    public long getMaxBackBufferSizeInMillis();

    /**
     * Called when the player enters buffering mode
    */
    void onBufferingStart();

    /**
     * Called when the player leaves buffering mode
     */
    void onBufferingStop();

    /**
     * Returns if the api supports streaming subtitles when there is a stream present
     * @return if the api supports streaming subtitles when there is a stream present
     */
    boolean isStreamingSubtitlesSupported();

    /**
     * @return {@link ImageDownloader} to be used to download thumbnails data.
     */
    ImageDownloader getImageDownloader();

    /**
     * Returns the {@link VideoConfig} used for configuring the video tracks.
     *
     * @return {@link VideoConfig} for the active download.
     */
    VideoConfig getVideoConfig();

    /**
     * Returns the {@link AudioConfig} used for configuring the audio tracks.
     *
     * @return {@link AudioConfig} for the active download.
     */
    AudioConfig getAudioConfig() throws MediaException;

    /**
     * @return {@code true} if this is a download, {@code false} otherwise.
     */
    boolean isDownload();

    /**
     * @return {@code true} if this is an encrypted download.
     */
    boolean isEncryptedContent();

    /**
     * Returns whether watching can start from the given time.
     */
    public boolean canStartWatchingFromTimeInNanos(final long timeInNanos);

    /**
     * Returns whether playback can resume from the given time.
     */
    public boolean canResumeFromTimeInNanos(final long timeInNanos);

    /**
     * Gets the encoded encrypted header for the content
     *
     * @return the encoded string
     * @throws MediaException
     */
    public String getEncodedEncryptionHeader() throws MediaException;


    /**
     * @return the initialization data / crypto header for the content.
     */
    public byte[] getEncryptionInitializationData() throws MediaException;

    /**
     *
     * @return A String that has a set of key value pairs which can be associated with video
     * track and audio track information.
     */
    public String getContentDebugInfo();

    /**
     * Returns whether errors have been encountered while downloading the content.
     */
    boolean hasDownloadErrors();

    /**
     * @return the first available playback position of the given stream in nanoseconds
     */
    long getFirstAvailablePositionInNanos(StreamType streamType);

    /**
     * @return the last available playback position of the given stream in nanoseconds
     */
    long getLastAvailablePositionInNanos(StreamType streamType);

    /**
     * Starts downloading fragments for the specified stream.
     * @param startMillis where to start
     */
    public void startStream(StreamType streamType, long startMillis);

    /**
     * Stops the stream that startStream began for the same StreamType. startStream takes
     * milliseconds, while the position methods take nanoseconds. For example, 2 seconds is 2000
     * for startStream but 2,000,000,000 for setPlayPositionInNanos.
     */
    public void stopStream(StreamType streamType);

    /**
     * Sets the player's current time.
     * @param playTimeNanos
     */
    public void setPlayPositionInNanos(long playTimeNanos);

    /**
     * Returns the sample stream state information
     */
    public SampleStreamState getSampleStreamState();

    /**
     * Reports whether there are pending updates for the content view. A false result means there
     * is currently nothing new to apply to it.
     */
    boolean hasUpdatesForContentView();

    /**
     * Hands back a SampleHolder for the given sample type, so the fragment data behind it can be
     * released.
     */
    void releaseFragment(SampleType sampleType, SampleHolder timedSampleHolder);

    /**
     * Reads the next sample of the given type into the holder passed in. The outcome is returned
     * as a SampleReadResult, and a failure is thrown as MediaException.
     */
    SampleReadResult getNextSample(SampleType sampleType, SampleHolder sampleHolder) throws MediaException;
}
