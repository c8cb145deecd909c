package com.amazon.avod.media.playback;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.playback.AudioTrackChangeListener;
import com.amazon.avod.playback.PlaybackAdStateChangeListener;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventListener;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackQualityChangedEventListener;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;
import com.amazon.avod.playback.player.actions.SeekAction;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * VideoPlayer is an interface that specifies the minimum functionality required to implement a video
 * player that supports the playback of streaming video.
 */
@SuppressWarnings({"PagesJavadocTag"})
public interface VideoPlayer {
    // An argument implementing more than one of these listener interfaces is ambiguous at compile
    // time. Cast it to pick the overload, and call once per type it should receive.
    void addListener(@Nonnull final AudioTrackChangeListener listener);

    // Pairs with removeListener(PlaybackAdStateChangeListener) for individual removal.
    void addListener(@Nonnull final PlaybackAdStateChangeListener listener);

    // Content event listeners have no removeListener overload either; only clearAllListeners drops
    // them.
    void addListener(@Nonnull final PlaybackContentEventListener listener);

    // SinglePlayerVideoPresentation registers its lifecycle handler through this overload during
    // prepareAsync. There is no matching removeListener.
    void addListener(@Nonnull final PlaybackEventListener listener);

    // Pairs with removeListener(PlaybackQualityChangedEventListener) for individual removal.
    void addListener(@Nonnull final PlaybackQualityChangedEventListener listener);

    // Pairs with removeListener(PlaybackSessionBufferEventListener) for individual removal.
    void addListener(@Nonnull final PlaybackSessionBufferEventListener listener);

    // State listeners have no removeListener overload; only clearAllListeners drops them.
    void addListener(@Nonnull final PlaybackStateEventListener listener);

    // Pairs with removeListener(PlaybackTimeDataEventListener) for individual removal.
    void addListener(@Nonnull final PlaybackTimeDataEventListener listener);

    /**
     * Clear all listeners of the player.
     */
    public void clearAllListeners();

    /**
     * Gets the percentage of data that has been buffered beyond the current playback position. 0 - 100.
     * */
    @Deprecated
    public int getBufferPercentage();

    /** Gets the current content session. Can be null in special cases (e.g. during pre-fetching). */
    @Nullable
    public ContentSession getContentSession();

    /**
     * Returns the current playback position in milliseconds based on the live content stream
     * if available or returns the VOD stream duration, reference {@code getDuration()}
     */
    public long getCurrentAbsolutePosition();

    /**
     * Returns the current playback position in milliseconds.
     */
    public long getCurrentPosition();

    /**
     * Returns the current playback position in milliseconds, relative to the UTC epoch.
     */
    public long getCurrentPositionUTC();

    /**
     * Gets the current player data.
     * @return current player data
     */
    @Nonnull
    PlayerStatistics getPlayerStatistics();

    /**
     * Gets the duration of the media, relative to the bounds of the playable position window.
     */
    public long getDuration();

    /** Retrieves the current playback experience controller. **/
    public PlaybackExperienceController getPlaybackExperienceController();

    /**
     * Notifies the player that an explicit intent to launch playback has been received.
     */
    public void notifyUserLaunchedPlayback();

    /**
     * Sends <code>PAUSE</code> event to the player to stop playback. Transitions to the
     * <code>PAUSED</code> state should be asynchronous, and clients should register with
     * <code>{@link PlaybackExperienceController}</code> to observe state transitions to determine
     * whether the player can be resumed.
     */
    public void pause();

    /**
     * Prepares the player for playback. Create and set up the resources needed for
     * playback.
     *
     * @param spec is the {@link VideoSpecification} that describes the media content to play.
     * @param storagePath is the location of the directory in file system to use for on-disk
     * storage of the media.
     *
     * @throws MediaException if there is a problem preparing the media for playback.
     */
    public void prepareAsync(@Nonnull VideoSpecification spec, @Nonnull File storagePath)
            throws MediaException;

    /**
     * Removes the specific listener from the internal set of listeners.
     * @param listener A callback to be invoked for the given event.
     */
    public void removeListener(@Nonnull final AudioTrackChangeListener listener);

    public void removeListener(@Nonnull final PlaybackAdStateChangeListener listener);

    /**
     * Removes the specific listener from the internal set of listeners.
     * @param listener A callback to be invoked for the given event.
     */
    public void removeListener(@Nonnull final PlaybackQualityChangedEventListener listener);

    /**
     * Removes the specific listener from the internal set of listeners.
     * @param listener A callback to be invoked for the given event.
     */
    public void removeListener(@Nonnull final PlaybackSessionBufferEventListener listener);

    /**
     * Removes the specific listener from the internal set of listeners.
     * @param listener A callback to be invoked for the given event.
     */
    public void removeListener(@Nonnull final PlaybackTimeDataEventListener listener);

    /**
     * Sends a <code>SEEK_TO</code> event to the player.
     * @param positionMillis : to seek to relative to the manifest time.
     */
    public void seekTo(final long positionMillis);

    /**
     * Seeks to a position relative to the manifest time, with a {@link SeekAction.SeekCause}.
     * Does nothing unless overridden.
     *
     * @param positionMillis : to seek to relative to the manifest time.
     */
    public default void seekToManifestPosition(final long positionMillis, @Nullable final SeekAction.SeekCause seekCause) {
    }

    /**
     * Sends a <code>SEEK_TO</code> event to the player.
     * @param positionUtcMillis is the position in the media to seek to relative to the UTC epoch.
     */
    public void seekToUTC(final long positionUtcMillis);

    /**
     * Propagates the given rendering settings to the player.
     * @param settings The rendering settings.
     */
    public void setRenderingSettings(@Nonnull VideoRenderingSettings settings);

    /**
     * Starts playback.
     */
    public void start();

    /**
     * Terminates the player and releases its resources and any associated connections and
     * storages.
     *
     * @param fromActivityOnDestroy is whether this terminate was triggered by Activity OnDestroy.
     * @param mediaException is the {@link MediaException} that caused this player to terminate
     */
    public void terminate(final boolean fromActivityOnDestroy, @Nullable MediaException mediaException);

}
