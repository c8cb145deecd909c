/*
 * Forwards every VideoPlayer operation to the player that the abstract getDelegate method returns.
 * A subclass only supplies that delegate and overrides the calls it wants to change or observe.
 * Each forwarding method calls getDelegate afresh and passes its arguments and return value
 * through untouched. No state is kept here: playback position, listeners, statistics and the
 * content session all come from the delegate, so any call order the delegate requires applies
 * unchanged through this wrapper.
 */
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

import java.io.File;

/**
 * This is a delegating wrapper around {@link VideoPlayer}
 */
public abstract class VideoPlayerProxy implements VideoPlayer {
    /**
     * Access to the wrapped delegate object of type {@link VideoPlayer}.
     */
    public abstract VideoPlayer getDelegate();

    /**
     * getDelegate is called on every forward rather than cached, so a subclass that swaps its
     * delegate redirects all later calls with no work here. A null delegate fails with
     * NullPointerException at the call.
     */
    @Override
    public void start() {
        getDelegate().start();
    }

    @Override
    public void pause() {
        getDelegate().pause();
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        getDelegate().notifyUserLaunchedPlayback();
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
        getDelegate().setRenderingSettings(videoRenderingSettings);
    }

    @Override
    public int getBufferPercentage() {
        return getDelegate().getBufferPercentage();
    }

    @Override
    public long getDuration() {
        return getDelegate().getDuration();
    }

    @Override
    public void seekTo(final long seekTimeMillis) {
        getDelegate().seekTo(seekTimeMillis);
    }

    @Override
    public void seekToUTC(final long utcSeekTimeMillis) {
        getDelegate().seekToUTC(utcSeekTimeMillis);
    }

    @Override
    public long getCurrentAbsolutePosition() {
        return getDelegate().getCurrentAbsolutePosition();
    }

    @Override
    public long getCurrentPosition() {
        return getDelegate().getCurrentPosition();
    }

    @Override
    public long getCurrentPositionUTC() {
        return getDelegate().getCurrentPositionUTC();
    }

    /**
     * Any MediaException from the delegate reaches the caller unchanged, since nothing here
     * catches it. The specification and DRM session file are handed over as given.
     */
    @Override
    public void prepareAsync(final VideoSpecification videoSpecification, final File drmSessionFile) throws MediaException {
        getDelegate().prepareAsync(videoSpecification, drmSessionFile);
    }

    /**
     * The released flag and the exception, which may be null, reach the delegate exactly as the
     * caller supplied them.
     */
    @Override
    public void terminate(final boolean released, final MediaException exception) {
        getDelegate().terminate(released, exception);
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return getDelegate().getPlaybackExperienceController();
    }

    /**
     * The add and remove overloads are picked by the static type of the argument at compile time.
     * A listener implementing several of these interfaces must be cast, or held in a variable of
     * the wanted type, to select one overload.
     */
    @Override
    public void addListener(final PlaybackContentEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void removeListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void addListener(final PlaybackEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void removeListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void addListener(final PlaybackSessionBufferEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void removeListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void addListener(final PlaybackQualityChangedEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackStateEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackAdStateChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final PlaybackTimeDataEventListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void addListener(final AudioTrackChangeListener listener) {
        getDelegate().addListener(listener);
    }

    @Override
    public void removeListener(final AudioTrackChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    @Override
    public void removeListener(final PlaybackAdStateChangeListener listener) {
        getDelegate().removeListener(listener);
    }

    /**
     * Clearing happens only in the current delegate. If getDelegate later returns a different
     * player, that player keeps whatever listeners it already had.
     */
    @Override
    public void clearAllListeners() {
        getDelegate().clearAllListeners();
    }

    @Override
    public PlayerStatistics getPlayerStatistics() {
        return getDelegate().getPlayerStatistics();
    }

    @Override
    public ContentSession getContentSession() {
        return getDelegate().getContentSession();
    }
}
