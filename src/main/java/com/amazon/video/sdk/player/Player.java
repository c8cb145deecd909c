package com.amazon.video.sdk.player;

import com.amazon.video.sdk.Feature;
import com.amazon.video.sdk.player.timeline.TimeData;
import com.amazon.video.sdk.stream.StreamFeature;

/**
 * Player interface.
 */
public interface Player extends Feature {
    ContentState getContentState();

    StreamFeature getStreamFeature();

    PlaybackState getPlaybackState();

    float getPlaybackRate();

    /**
     * Pairs with getPlaybackRate. This interface enforces no range on the rate.
     */
    void setPlaybackRate(float rate);

    /**
     * @return current playback time
     */
    TimeData getCurrentTime();

    /**
     * Is hosted component and playback pipeline supporting the same subscription behavior across
     * changing display type and video track re-creation.
     * @return true if supported
     */
    boolean isVideoTrackRecreationSupported();

    /**
     * Sets up the player with the content and rendering configs and starts playback.
     */
    void start(ContentConfig contentConfig, RenderingConfig renderingConfig);

    /**
     * Prepares the player object and load the media source.
     */
    void load(ContentConfig contentConfig);

    /**
     * Reverses load without destroying the player object.
     */
    void unload();

    void play();

    void pause();

    /**
     * Position is in milliseconds, as the parameter name states.
     */
    void seek(long positionMs);

    void destroy();

    <E extends PlayerEvent> void on(Class<E> eventClass, EventListener<E> listener);

    <E extends PlayerEvent> void off(Class<E> eventClass, EventListener<E> listener);

    /**
     * Volume control is reached through this feature, not through methods on Player.
     */
    VolumeFeature getVolumeFeature();
}
