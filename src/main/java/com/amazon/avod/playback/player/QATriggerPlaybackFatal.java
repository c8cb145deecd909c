package com.amazon.avod.playback.player;

import com.amazon.avod.qahooks.QATestFeature;

/**
 * The class provides a way to trigger a PlaybackFatal event.
 */
public class QATriggerPlaybackFatal implements QATestFeature {
    /**
     * Volatile so a value set on one thread is seen by other threads reading it.
     */
    public volatile boolean mShouldTriggerFatal = false;

    private QATriggerPlaybackFatal() {
    }

    public static class SingletonHolder {
        public static final QATriggerPlaybackFatal INSTANCE =
                new QATriggerPlaybackFatal();

        private SingletonHolder() {
        }
    }

}
