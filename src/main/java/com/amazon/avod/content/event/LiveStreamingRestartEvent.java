/*
 * Describes a request to restart a live streaming session, carried as public final fields. Two
 * factories build the known cases with fixed numeric types. A key-rotation restart (type 3)
 * carries only a restart time and a fixed cause text. An origin switch (type 1) carries the new
 * URL set, its audio/video URLs and the failover details. getRestartTimeMillis checks that the
 * event is one of these two types before it returns the time.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.google.common.base.Preconditions;

public class LiveStreamingRestartEvent {

    /**
     * Numeric restart kind: the factories set 3 for key rotation and 1 for origin switch, but the
     * public constructor accepts any int.
     */
    public final int mType;

    public final String mContentUrlSetId;

    public final AudioVideoUrls mAudioVideoUrls;

    public final long mRestartTimeMillis;

    public final boolean mOverridePreviousRestart;

    public final String mContentSessionUUID;
    
    public final String mFailoverRuleId;
    
    public final String mOldUrlSetId;
    
    public final String mfailureCause;
    

    /**
     * The constructor validates nothing, so every reference argument may be null and any type
     * value is stored.
     */
    public LiveStreamingRestartEvent(final int type, final long restartTimeMillis, final String contentUrlSetId,
                                     final AudioVideoUrls audioVideoUrls, final boolean overridePreviousRestart,
                                     final String contentSessionUUID, final String failoverRuleId,
                                     final String oldUrlSetId, 
                                     final String failureCause) {

        mType = type;
        mRestartTimeMillis = restartTimeMillis;
        mContentUrlSetId = contentUrlSetId;
        mAudioVideoUrls = audioVideoUrls;
        mOverridePreviousRestart = overridePreviousRestart;
        mContentSessionUUID = contentSessionUUID;
        mFailoverRuleId = failoverRuleId;
        mOldUrlSetId = oldUrlSetId;
        mfailureCause = failureCause;
    }

    public static LiveStreamingRestartEvent newKeyRotationEvent(final long restartTimeMillis) {
        // A negative time throws IllegalArgumentException, so key-rotation events always carry a
        // restart time of 0 or more; for example, -5 is rejected.
        Preconditions.checkArgument(restartTimeMillis >= 0, "restartTimeMillis must be non-negative.");
        // 3 is the key rotation restart type
        return new LiveStreamingRestartEvent(3,
                                             restartTimeMillis,
                                             null,
                                             null,
                                             false,
                                             null,
                                             null,
                                             null,
                                             "Key Rotation");
    }

    /**
     * This factory runs no checks of its own: restartTimeMillis may be negative here, unlike in
     * the key-rotation factory, and the URL arguments may be null.
     */
    public static LiveStreamingRestartEvent newOriginSwitchEvent(final String contentUrlSetId,
                                                                 final AudioVideoUrls audioVideoUrls,
                                                                 final long restartTimeMillis,
                                                                 final boolean overridePreviousRestart,
                                                                 final String contentSessionUUID,
                                                                 final String failoverRuleId,
                                                                 final String oldUrlSetId,
                                                                 final String failureCause) {
        // 1 is the origin failover restart type
        return new LiveStreamingRestartEvent(1, restartTimeMillis, contentUrlSetId,
                                             audioVideoUrls, overridePreviousRestart, contentSessionUUID,
                                             failoverRuleId, oldUrlSetId, failureCause);
    }
    
    /**
     * @return Restart Time in millis for the live streaming session.
     */
    public long getRestartTimeMillis() {
        // Any other type, for example 2 built through the public constructor, throws
        // IllegalStateException instead of returning the time.
        Preconditions.checkState(mType == 3 || mType == 1,
                "getRestartTimeMillis should be only called for key rotation or origin failover restart type");
        
        return mRestartTimeMillis;
    }

    public int getType() {
        return mType;
    }
}
