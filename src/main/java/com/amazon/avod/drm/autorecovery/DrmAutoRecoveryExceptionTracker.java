package com.amazon.avod.drm.autorecovery;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.util.SlidingWindowEventTracker;
import com.google.common.base.Preconditions;

/**
 * Class responsible for tracking exception to see if they meet criteria for auto reset.
 */
public class DrmAutoRecoveryExceptionTracker {
    public final Object mWindowStateMutex = new Object();
    public final DrmAutoRecoveryPolicy.AutoResetConfig mAutoResetConfig;
    public final SlidingWindowEventTracker mExceptionWindow;

    public DrmAutoRecoveryExceptionTracker() {
        final DrmAutoRecoveryPolicy.AutoResetConfig autoResetPolicy = DrmAutoRecoveryPolicy.AutoResetConfig.INSTANCE;
        // The config itself is the SlidingWindowConfig, so the window length and event threshold
        // come from the drm_autoRecovery settings.
        final SlidingWindowEventTracker slidingWindowEventTracker = new SlidingWindowEventTracker(autoResetPolicy);
        this.mAutoResetConfig = Preconditions.checkNotNull(autoResetPolicy, "autoResetConfig");
        this.mExceptionWindow = Preconditions.checkNotNull(slidingWindowEventTracker,
                "slidingWindowEventTracker");
    }

    /**
     * Checks if the exception is tracked for drm auto reset. 
     * 
     * @param mediaException Exception to be checked with.
     * @return Returns true if exception is to be tracked. False otherwise.
     */
    public boolean isTracked(final MediaException mediaException) {
        Preconditions.checkNotNull(mediaException, "exception");
        // The error set is parsed again on every call, so a changed configuration applies at once.
        // With the empty default, no exception is tracked.
        return mAutoResetConfig.createIntegerSetFromConfigurationValueStringSet(mAutoResetConfig.mDrmAutoRecoveryErrorSet).contains(mediaException.getIntegerErrorCode());
    }
}
