/*
 * A QA test feature for playback failover, exposed as one shared instance. It holds the playback
 * controller through a weak reference, so the feature does not keep the controller alive.
 */
package com.amazon.avod.qahooks;

import com.amazon.avod.playback.PlaybackExperienceController;

import java.lang.ref.WeakReference;

/**
 * QA test feature for playback failover behaviors.
 */
public class QAFailoverFeature implements QATestFeature  {


    /**
     * Starts empty, so get() returns null until a controller is stored.
     */
    public WeakReference<PlaybackExperienceController> mPlaybackExperienceController = new WeakReference<>(null);

    private QAFailoverFeature() {}

    public static class SingletonHolder {
        public static final QAFailoverFeature INSTANCE = new QAFailoverFeature();

        private SingletonHolder() {}
    }
}
