package com.amazon.avod.media.framework;

import com.amazon.avod.http.PlaybackAuthProvider;
import com.amazon.avod.identity.IdentityShim;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.video.sdk.player.HdcpLevelProvider;
import com.amazon.video.sdk.player.PlaybackEnvelopeValidator;

/**
 * A data type that lazily holds the common dependencies that are shared in the new media system
 */
public class MediaSystemSharedDependencies {

    /**
     * {@link PlaybackAuthProvider} used by the media system.
     */
    public PlaybackAuthProvider mPlaybackAuthProvider;

    public IdentityShim mIdentityShim;

    public DeviceIdentity mDeviceIdentity;

    public HdcpLevelProvider mHdcpLevelProvider;

    /**
     * Used to validate playback envelopes.
     */
    public PlaybackEnvelopeValidator mPlaybackEnvelopeValidator;

    public String mPlayerName;

    /**
     * The TerminatorID.
     */
    public String mTerminatorId;

    /*
     * latch that hide all dependencies until initialized
     */
    public final InitializationLatch mInitializationLatch = new InitializationLatch(this);


    public DeviceIdentity getDeviceIdentity() {
        // Each getter checks the latch before returning. The public fields themselves can still be
        // read directly without that check.
        mInitializationLatch.checkInitialized();
        return mDeviceIdentity;
    }

    public IdentityShim getIdentityShim() {
        mInitializationLatch.checkInitialized();
        return mIdentityShim;
    }

    public PlaybackAuthProvider getPlaybackAuthProvider() {
        mInitializationLatch.checkInitialized();
        return mPlaybackAuthProvider;
    }

    public PlaybackEnvelopeValidator getPlaybackEnvelopeValidator() {
        mInitializationLatch.checkInitialized();
        return mPlaybackEnvelopeValidator;
    }

    /**
     * Checks whether player is SDK player or not
     * @return
     * true if player is SDK Player
     * false otherwise
     */
    public boolean isSDKPlayer() {
        mInitializationLatch.checkInitialized();
        // mPlayerName must be set before this call, or it throws NullPointerException. The match
        // is exact and case-sensitive.
        return mPlayerName.equals("Android Player SDK");
    }

    /**
     * Private, so SingletonHolder creates the only instance.
     */
    private MediaSystemSharedDependencies() {
    }

    /**
     * Simple single holder object helper
     */
    public static class SingletonHolder {
        /**
         * Volatile and not final, so the instance can be replaced, and readers on other threads
         * see the latest assignment.
         */
        public static volatile MediaSystemSharedDependencies sInstance = new MediaSystemSharedDependencies();

        private SingletonHolder() {
        }
    }

}
