package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;

/**
 * Interface the listeners use to get notified when player completes an operation
 * or encounters a playback error. Each callback gets invoked by the SDK with
 * video presentation object so it's not necessary to store video presentation
 * with the listener object. This is also why same callbacks get called on
 * multiple threads - each video presentation gives them from a different thread.
 */
public interface VideoPresentationEventListener {

    /**
     * Called to indicate that a video presentation has been prepared and is ready
     * for media playback. The media should be fully downloaded and appended
     * to the player. This method is called on the System Thread.
     */
    public void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource);
    
    /**
     * Called when a presentation encounters a error.
     * This method is called on the System Thread.
     */
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode errorCode);

    /**
     * Called to notify the listener that the player has begun playback.
     * This method is called on the System Thread.
     */
    public void onStarted(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource);
    
    /**
     * Called to notify the listener that the player's internal resources have been successfully cleaned up.
     * This method may be called on an arbitrary VideoPlayer thread.
     */
    public void onTerminated();

    /**
     * Called to notify the listener that a player is done with consuming playback data
     * and will no longer make any request to load/access media data.
     * This method is called on the System Thread.
     */
    public void onCompletion(final VideoPresentation videoPresentation);
}
