package com.amazon.avod.playback;

import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;

/**
 * Any class that, at a high-level, wishes to be made aware of the key playback state transitions
 * should implement this interface.
 */
public interface PlaybackEventListener {
    /**
     * Only onPrepared and onStarted receive the data source; the other callbacks carry none.
     */
    void onPrepared(PlaybackDataSource playbackDataSource);
    void onStarted(PlaybackDataSource playbackDataSource);
    void onCompletion();
    void onTerminated();
    void onError(MediaErrorCode errorCode);
}
