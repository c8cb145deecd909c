package com.amazon.avod.media.playback.support;

import android.content.Context;

import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A controller for renderer schemes, offering the ability to discover all renderer schemes, block
 * schemes, or discover the first renderer scheme to use for playback.
 */
public class RendererSchemeController {
    /**
     * Guards the blocked set, the profile override and scheme lookup.
     */
    private final Object mMutex = new Object();

    /**
     * Null until initialize(); the getters use it as the "initialized" marker.
     */
    private ImmutableList<RendererScheme> mOrderedRendererSchemes;
    private MediaSystemSharedPrefs mMediaSystemSharedPrefs;
    private boolean mIsAutoSchemeResolutionEnabled;
    /**
     * The hardware and software DRM sets are filled only in initialize(). The blocked set also
     * changes in changeRendererSchemeStatus().
     */
    private Set<RendererSchemeType> mHardwareAcceleratedRendererSchemes = new HashSet<>();
    private Set<RendererSchemeType> mSoftwareDrmRendererSchemes = new HashSet<>();
    private Set<RendererSchemeType> mBlockedRendererSchemes = new HashSet<>();
    private AutoEvalCanaryPolicy mCanaryPolicy;

    public RendererSchemeController() {
    }

    /**
     * Checks through the list of renderer schemes and apply the first out which reports a supported
     * profile. After the profile is checked, it is applied to the ThirdPartyConfigurationProfile.
     *
     * NOTE: This method must be called with the mMutex lock held to ensure that the renderer status
     * does not change while applying the profile override.
     */
    private void checkAndApplyProfileOverride() {
        // The first non-blocked scheme in priority order that reports a profile wins. If none
        // qualifies, the existing override is left as it is.
        if (mIsAutoSchemeResolutionEnabled) {
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                final ThirdPartyProfileName profile = rendererScheme.getAvailabilityStatus().getSupportedProfile();
                if (!mBlockedRendererSchemes.contains(rendererScheme.getSchemeType()) && profile != null) {
                    DLog.logf("Applying automatically resolved profile %s from %s renderer scheme,", profile, rendererScheme.getSchemeType());
                    ThirdPartyConfigurationProfile.getInstance().overrideDeviceProfile(profile);
                    break;
                }
            }
        }
    }

    /**
     * A method to check if the canary phase has elapsed, i.e. whether a PASS or FAIL result
     * has already been stored in our prefs.
     */
    private boolean hasAutoEvalCanaryPhaseElapsed() {
        final String autoEvalCanaryResultString =
                mMediaSystemSharedPrefs.readFromPrefs("AutoEvalCanaryEvaluation");
        // Any other value, including nothing stored, means the canary phase is still running.
        return "PASS".equals(autoEvalCanaryResultString) ||
                "FAIL".equals(autoEvalCanaryResultString);
    }

    /**
     * A common method for handling all the calls to notifyAutoEvalCanaryPlaybackEvent* methods,
     *
     * @param e If non-null, this MediaException reflects that automatic playback failed.
     *          If null, it reflects that automatic playback succeeded.
     * @return true If the canary result was recorded.
     */
    private boolean notifyAutoEvalCanaryPlaybackEventInternal(@Nullable final MediaException e) {
        // Filtered before recording, so ignored events never count toward the policy.
        if (!shouldHandleCanaryEvent(e)) {
            // We don't care about these events, so return false.
            return false;

        } else {
            // Record the event to determine the canary test pass / fail.
            mCanaryPolicy.recordEvent(e);
            // The event is recorded first so the current event counts toward this decision.
            if (mCanaryPolicy.shouldExecuteAction(e)) {
                // A null exception is the success signal.
                final boolean passResult = e == null;

                DLog.warnf("AutoEvalCanary: %s, event: %s, policy: %s", passResult ? "PASS" : "FAIL", e, mCanaryPolicy.getPolicyNote());
                // Once written, hasAutoEvalCanaryPhaseElapsed() is true and every later event is
                // ignored, so the result is final.
                setAutoEvalCanaryResult(passResult);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Store locally whether the canary test has pass / fail.
     */
    private void setAutoEvalCanaryResult(final boolean passResult) {
        mMediaSystemSharedPrefs.writeToPrefs("AutoEvalCanaryEvaluation",
                passResult ? "PASS" : "FAIL");
    }

    /**
     * A simple method to check if we should proceed with handling a canary event / outcome.
     */
    private boolean shouldHandleCanaryEvent(@Nullable final MediaException e) {
        // Short-circuit order: the policy is only asked when auto resolution is on and an
        // unblocked hardware accelerated scheme exists. The availability check takes mMutex.
        return mIsAutoSchemeResolutionEnabled && isHardwareAcceleratedSchemeAvailable(false) && mCanaryPolicy.shouldHandle(e)
                && !hasAutoEvalCanaryPhaseElapsed();
    }


    /**
     * Adds the specified renderer scheme type to, or removes it from, the blocked list. The
     * blocking status is persisted to the shared prefs.
     *
     * @param failureCause
     *      If non-null, the MediaException cause for blocking of the renderer scheme type,
     *      If null, the scheme is being blocked as a result of a user preference toggle in the
     *      settings menu.
     * @param rendererSchemeType
     *      The render scheme type to block.
     * @param blocked
     *      {@code true} to add the renderer schemeto the blocked list, {@code false} to remove.
     */
	@SuppressWarnings("fallthrough")
    public boolean changeRendererSchemeStatus(@Nullable final MediaException failureCause,
            @Nonnull final RendererSchemeType rendererSchemeType, final boolean blocked) {
        synchronized (mMutex) {
            Preconditions.checkState(mOrderedRendererSchemes != null,
                    "Cannot call changeRendererSchemeStatus() until initialize() completes.");
            Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");

            // Visual on is never blocked
            if(rendererSchemeType == RendererSchemeType.VISUAL_ON) {
                return false;
            }

            // Setting the status it already has changes nothing: no prefs write, no profile
            // re-apply, and a false return.
            final boolean blockingStatusChanged = (blocked != mBlockedRendererSchemes.contains(rendererSchemeType));
            if (blockingStatusChanged) {
                final String blockingStatusString = blocked ? "FAIL" : "PASS";
                DLog.warnf("Renderer scheme status changed %s -> %s, trigger: %s", rendererSchemeType, blockingStatusString,
                        failureCause == null ? "USER_TOGGLE" : failureCause);
                // The enum constant name is the prefs key that initialize() reads back. Only
                // "FAIL" restores a block, so renaming a constant drops its stored status.
                mMediaSystemSharedPrefs.writeToPrefs(rendererSchemeType.name(), blockingStatusString);
                if (blocked) {
                    mBlockedRendererSchemes.add(rendererSchemeType);
                } else {
                    mBlockedRendererSchemes.remove(rendererSchemeType);
                }

                /*
                 * Re-apply the device profile override from the first non-blocked renderer scheme
                 * in order of priority, if one is available.
                 */
                checkAndApplyProfileOverride();

                // Only these two scheme types report true.
                boolean invalidManifestOrKey =false;
				// Deliberate fall-through: both types set true and then share the default break.
				// True is returned only when the status actually changed.
				switch(rendererSchemeType){
                case MEDIACODEC_MEDIADRM:
                case OMXIL:
                	invalidManifestOrKey = true;
                default:
                	break;
                }
                return invalidManifestOrKey;
            }
        }
        return false;
    }

    public Set<RendererSchemeType> getBlockedRendererSchemes() {
        Preconditions.checkState(mBlockedRendererSchemes != null,
                "Cannot call getBlockedRendererSchemes() until initialize() completes.");
        return mBlockedRendererSchemes;
    }

    public Set<RendererSchemeType> getHardwareAcceleratedRendererSchemes() {
        Preconditions.checkState(mOrderedRendererSchemes != null,
            "Cannot call getOrderedRendererSchemes() until initialize() completes.");
        return mHardwareAcceleratedRendererSchemes;
    }

    /**
     * @return The ordered list of renderer schemes that this {@link RendererSchemeController} manages.
     */
    public ImmutableList<RendererScheme> getOrderedRendererSchemes() {
        Preconditions.checkState(mOrderedRendererSchemes != null,
                "Cannot call getOrderedRendererSchemes() until initialize() completes.");
        return mOrderedRendererSchemes;
    }

    /**
     * Queries the available {@link RendererScheme}s and returns the {@link RendererScheme}
     * matching the requested {@link RendererSchemeType} and {@link DrmScheme}. The
     * {@code rendererSchemeType} and {@code drmScheme} parameters here will inform the search for
     * a matching renderer. The parameters may be {@code null} to have the controller identify the
     * first available valid renderer.
     *
     * If the requested renderer scheme is not available, this method will return an
     * alternative renderer based on {@link DrmScheme} requested, or the first renderer scheme.
     *
     * @param rendererSchemeType The optional {@link RendererSchemeType} of the desired
     *                           {@link RendererScheme}.
     * @param drmScheme The optional {@link DrmScheme} of the desired renderer scheme.
     * @return the renderers requested, or the first-available renderer which matches
     *         the DrmScheme if found, otherwise the first renderer scheme.
     */
    @Nonnull
    public RendererScheme getRendererScheme(@Nullable final RendererSchemeType rendererSchemeType, @Nullable final DrmScheme drmScheme) {
        synchronized (mMutex) {
            Preconditions.checkState(mOrderedRendererSchemes != null, "Cannot get getRendererScheme() until initialize() completes.");

            // A single scheme is returned even if blocked or lacking the DRM scheme.
            if (mOrderedRendererSchemes.size() == 1) {
                return mOrderedRendererSchemes.get(0);
            }

            // if given null RendererSchemeType, find any non-blocked renderer scheme
            if (rendererSchemeType == null) {
                // A null type picks the first non-blocked scheme and ignores drmScheme. If every
                // scheme is blocked, the search continues below.
                for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                    if (!mBlockedRendererSchemes.contains(rendererScheme.getSchemeType())) {
                        return rendererScheme;
                    }
                }
            }

                /*
                 * First find renderer scheme that matches both type and drmScheme (if drmScheme is not null)
                 */
            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                // An explicitly requested type is matched even when that scheme is blocked.
                if (rendererScheme.getSchemeType() == rendererSchemeType) {
                    if (drmScheme != null) {
                        // if drm scheme was provided, validate that it is supported
                        if (rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme)) {
                            return rendererScheme;
                        }
                    } else {
                        // if drm scheme is not provided, just return matching renderer scheme type
                        return rendererScheme;
                    }
                }
            }

                /*
                 * Fall back to first available renderer that supports the drmScheme.
                 */
            if (drmScheme != null) {
                // This fallback ignores both the requested type and the blocked set.
                for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                    if (rendererScheme.getDrmFramework().getSupportedDrmSchemes().contains(drmScheme)) {
                        return rendererScheme;
                    }
                }
            }
            DLog.warnf("No renderer scheme match found for rendererScheme: %s drmScheme: %s, "
                    + "using %s", rendererSchemeType, drmScheme, mOrderedRendererSchemes.get(0).getSchemeType());
            // initialize() guarantees at least one scheme, so index 0 exists.
            return mOrderedRendererSchemes.get(0);
        }
    }

    public Set<RendererSchemeType> getSoftwareDrmRendererSchemes() {
        Preconditions.checkState(mSoftwareDrmRendererSchemes != null,
                "Cannot call getSoftwareRendererSchemes() until initialize() completes.");
        return mSoftwareDrmRendererSchemes;
    }

    /**
     * Initializes the renderer scheme controller.
     * @param rendererSchemeList A list of {@link RendererScheme} objects, ordered by the weight of
     *      priority for renderer scheme selection.
     * @param mediaSystemSharedPrefs The Shared Prefs repository.
     * @param rendererSchemeResolverConfig The renderer scheme resolver configuration.
     * @param autoEvalCanaryPolicy The policy for tracking / evaluating automatic device profile
     *                             resolution.
     */
    public void initialize(@Nonnull final ImmutableList<RendererScheme> rendererSchemeList,
            @Nonnull final MediaSystemSharedPrefs mediaSystemSharedPrefs,
            @Nonnull final RendererSchemeResolverConfig rendererSchemeResolverConfig,
            @Nonnull final AutoEvalCanaryPolicy autoEvalCanaryPolicy,
            @Nonnull final Context context) {
        synchronized (mMutex) {
            // A second call throws and leaves the existing state untouched.
            Preconditions.checkState(mOrderedRendererSchemes == null, "Initialize() should only be called once.");

            mOrderedRendererSchemes = Preconditions.checkNotNull(rendererSchemeList, "rendererSchemeList");
            // At least one scheme is needed because getRendererScheme() falls back to index 0.
            Preconditions.checkState(rendererSchemeList.size() >= 1, "rendererSchemeList must contain one or more schemes");

            mMediaSystemSharedPrefs = Preconditions.checkNotNull(mediaSystemSharedPrefs, "mediaSystemSharedPrefs");
            mIsAutoSchemeResolutionEnabled =
                    Preconditions.checkNotNull(rendererSchemeResolverConfig, "rendererSchemeResolverConfig").isAutoSchemeResolutionEnabled();
            mCanaryPolicy = Preconditions.checkNotNull(autoEvalCanaryPolicy, "autoEvalCanaryPolicy");

            for (final RendererScheme rendererScheme : mOrderedRendererSchemes) {
                final RendererSchemeType rendererSchemeType = rendererScheme.getSchemeType();
                if (rendererSchemeType.isHardwareAccelerated()) {
                    mHardwareAcceleratedRendererSchemes.add(rendererSchemeType);
                }

                // Restore the blocking status persisted in the shared prefs.
                final String blockingStatusString = mMediaSystemSharedPrefs.readFromPrefs(rendererSchemeType.name());
                // Only "FAIL" restores a block. "PASS" or a missing value leaves the scheme
                // unblocked.
                if ("FAIL".equals(blockingStatusString)) {
                    DLog.warnf("%s renderer scheme is blocked", rendererSchemeType);
                    mBlockedRendererSchemes.add(rendererSchemeType);
                }

                if (!rendererSchemeType.isHardwareDrm()) {
                    mSoftwareDrmRendererSchemes.add(rendererSchemeType);
                }
            }

            // Runs after every stored block is restored, so a scheme blocked in prefs cannot
            // supply the profile.
            checkAndApplyProfileOverride();
        }
    }

    /**
     * Checks if automatic scheme resolution is enabled. This value is read once during
     * initialization.
     *
     * @return Get auto scheme resolution status
     */
    public boolean isAutoSchemeResolutionEnabled() {
        Preconditions.checkState(mOrderedRendererSchemes != null,
                "Cannot call isAutoSchemeResolutionEnabled() until initialize() completes.");
        return mIsAutoSchemeResolutionEnabled;
    }

    public boolean isHardwareAcceleratedSchemeAvailable(final boolean includeBlockedSchemes) {
        synchronized (mMutex) {
            for(final RendererSchemeType rendererSchemeType : mHardwareAcceleratedRendererSchemes) {
                // With true, any hardware accelerated scheme counts, blocked or not.
                if(includeBlockedSchemes ||
                        !mBlockedRendererSchemes.contains(rendererSchemeType)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A method to be exposed to users of RendererSchemeController, when they observe that a
     * failure is pertinent to Auto Eval Canary measurement.
     *
     * @param failureCause the media exception indicating playback failure.
     * @return true if this was handled and updated.
     */
    public boolean notifyAutoEvalCanaryPlaybackFailureEvent(@Nonnull final MediaException failureCause) {
        // Null is rejected because the shared handler treats null as success.
        Preconditions.checkNotNull(failureCause, "failureCause");
        return notifyAutoEvalCanaryPlaybackEventInternal(failureCause);
    }

    /**
     * A method to be exposed to users of RendererSchemeController, when they observe a sustained
     * playback pertinent to Auto Eval Canary measurement.
     *
     * @return true if this was handled and updated.
     */
    public boolean notifyAutoEvalCanaryPlaybackSuccessEvent() {
        // Null is the success signal for the shared handler.
        return notifyAutoEvalCanaryPlaybackEventInternal(null);
    }
}
