/*
 * Callback that receives the title and offer ids once their playback rights check passes.
 */
package com.amazon.avod.playback;

/**
 * Told when the rights to play a title have been validated.
 */
public interface PlaybackRightsValidatedListener {

    void onPlaybackRightsValidated(String titleId, String offerId);
}
