/*
 * Passes a progress change on to every listener added to this proxy, calling each in iteration
 * order; with no listeners added it does nothing.
 */
package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.avod.listeners.SetListenerProxy;

public class PlaybackProgressEventListenerProxy extends SetListenerProxy<PlaybackProgressEventListener>
        implements PlaybackProgressEventListener {
    @Override
    public void onProgressChanged() {
        for (PlaybackProgressEventListener listener : mListeners) {
            listener.onProgressChanged();
        }
    }
}
