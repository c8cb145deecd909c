package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.mobileads.AdvertisingIdCollector;
import com.amazon.avod.util.DLog;

import java.util.concurrent.CountDownLatch;

/**
 * Shares external member variables of {@link PlayerResourcesAndParams}.
 */
public class PlayerResourcesExternalParamHolder {

    /**
     * Blocks access to {@code mPlaybackSupportEvaluator}, {@code mAdvertisingIdCollector} and
     * {@code mRendererSchemeController} until they are initialized.
     */
    public static final CountDownLatch mInitializationLatch = new CountDownLatch(1);

    /**
     * Read these only after waitOnInitialization. The latch count is one, so a single countDown
     * releases every waiter, and writes made before that countDown are visible once await returns.
     */
    public static PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    public static AdvertisingIdCollector mAdvertisingIdCollector;
    public static RendererSchemeController mRendererSchemeController;

    /** Accessor method for {@code mRendererSchemeController} */
    public static RendererSchemeController getRendererSchemeController() {
        waitOnInitialization();
        return mRendererSchemeController;
    }

    /** Waits until the shared dependencies are initialized. */
    public static void waitOnInitialization() {
        try {
            // Waits with no timeout. An interrupt is logged and not rethrown, so callers continue
            // and may read fields that are still unset.
            PlayerResourcesExternalParamHolder.mInitializationLatch.await();
        } catch (InterruptedException ex) {
            DLog.warnf("PlayerResourcesExternalParamHolder, interrupted waiting for initialization latch %s", ex);
        }
    }
}
