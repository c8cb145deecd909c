package com.amazon.avod.media;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeResolverConfig;
import com.amazon.avod.media.service.cache.ForwardingPlayerResourcesCache;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

/**
 * This class handles transitions between hardware and software based renderer schemes and
 * invalidates the whisper cache when moving from hardware to software.
 */
public final class RendererSchemeTransitionTask implements Runnable {

    public final MediaSystem mMediaSystem;

    /**
     * Initializes the scheme transitioner task for updating scheme transitions.
     *
     * @param mediaSystem a instance of mediaSystem
     */
    public RendererSchemeTransitionTask(final MediaSystem mediaSystem) {
        mMediaSystem = mediaSystem;
    }

    /**
     * Orchestrates the logic for the renderer scheme transition.
     * The general flow is:
     * 1. Get the renderer scheme configuration {@code mRendererSchemeOrderedList}.
     * 2. Check whether any scheme type is hardware DRM.
     * 3. Get the config {@link ConfigurationValue}.
     * 3a. If there is a hardware scheme, set the config to true.
     * 3b. Otherwise, if the config is false, nothing changes.
     * 3c. Otherwise, set the config to false and clear the whisper cache data and the
     * player resources cache.
     */
    @Override
    public final void run() {
        final MediaSystem _this = mMediaSystem;

        try {
            final ConfigurationValue<Boolean> hasHardwareRendererScheme = RendererSchemeResolverConfig.getInstance().getHardwareAcceleratedRendererSchemeFlag();

            boolean shouldUpdateRendererScheme = false;
            // A null list is treated like a list with no hardware scheme and goes down the
            // hardware-to-software path.
            final ImmutableList<RendererScheme> rendererSchemes = _this.mRendererSchemeOrderedList;
            if (rendererSchemes != null) {
                for (final RendererScheme rendererScheme : rendererSchemes) {
                    // One hardware-DRM scheme anywhere in the list is enough to set the flag.
                    if (rendererScheme.getSchemeType().isHardwareDrm()) {
                        shouldUpdateRendererScheme = true;
                        break;
                    }
                }
            }

            if (shouldUpdateRendererScheme) {
                hasHardwareRendererScheme.updateValue(true);
            } else {
                // software renderer now; if the flag was not set before, nothing changes
                if (!hasHardwareRendererScheme.getValue()) {
                    // Returning early when the flag is already false clears the caches only on an
                    // actual hardware-to-software transition, not on every run.
                    return;
                }

                // The flag is stored as false before the caches are cleared. If clearing throws,
                // later runs see false and return early without retrying the clear.
                hasHardwareRendererScheme.updateValue(false);

                // clear whisper cache data and playback resources when
                // renderer transitions from hardware to software
                DLog.warnf("MediaSystem: Clearing ALL whisper cache data and playback resources on renderer scheme transition from hardware to software!");

                _this.getVideoCacheManager().clearCache();

                ForwardingPlayerResourcesCache.SingletonHolder.INSTANCE.clear();
            }
        } catch (final Exception ex) {
            // Every exception is logged and swallowed, so run() never propagates a failure to the
            // thread or executor that runs it.
            DLog.warnf("MediaSystem failed to clear cache on renderer scheme transition %s", ex);
        }
    }
}
