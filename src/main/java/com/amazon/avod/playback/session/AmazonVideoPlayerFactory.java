/*
 * Holds what is needed to build video players: the shared media context, a power management lock
 * factory, and a diagnostics controller provider derived from the context's device configuration.
 * All three are set once in the injected constructor and exposed as final fields.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticsControllerProvider;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;

/**
 * A factory that creates a {@code VideoPlayer}.
 */
public class AmazonVideoPlayerFactory {
    public final MediaSystemSharedContext mSharedContext;
    public final DiagnosticsControllerProvider mDiagControllerFactory;
    public final PowerManagementLockFactory mLockFactory;

    /**
     * Creates the factory from the shared media context and the power management lock factory.
     */
    @Inject
    public AmazonVideoPlayerFactory(
            @Nonnull final MediaSystemSharedContext sharedContext,
            @Nonnull final PowerManagementLockFactory powerManagementLockFactory) {
        // Built from sharedContext before the null check on it below, so a null context fails here
        // with a NullPointerException from the call, not with the named message.
        mDiagControllerFactory = Preconditions.checkNotNull(
                new DiagnosticsControllerProvider(sharedContext.getDeviceConfiguration()),
                "diagnosticsControllerProvider");
        mLockFactory = Preconditions.checkNotNull(powerManagementLockFactory, "powerManagementLockFactory");
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
    }
}
