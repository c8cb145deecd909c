package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.qahooks.QATestFeature;

/**
 * This class is used as a QA test feature for triggering playback buffering.
 */
public class QATriggerPlaybackBuffer implements QATestFeature {

    /**
     * Private constructor for singleton class
     */
    private QATriggerPlaybackBuffer() { }

    /**
     * Holder of the singleton instance
     */
    public static class SingletonHolder {
        /**
         * Created once, when SingletonHolder is first accessed, through class initialization. The
         * private constructor blocks other instances.
         */
        public static final QATriggerPlaybackBuffer INSTANCE = new QATriggerPlaybackBuffer();

        private SingletonHolder() { }
    }
}
