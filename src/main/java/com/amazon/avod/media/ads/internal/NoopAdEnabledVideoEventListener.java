/*
 * Gives a listener whose six ad break and ad clip callbacks all ignore their arguments, so it can
 * stand wherever a listener is required; it holds no state, so the shared INSTANCE serves every
 * caller.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;

/**
 * {@link AdEnabledVideoEventListener} that does nothing for each of its callbacks.
 */
public class NoopAdEnabledVideoEventListener implements AdEnabledVideoEventListener {

    /**
     * Singleton instance.
     */
    public static final NoopAdEnabledVideoEventListener INSTANCE = new NoopAdEnabledVideoEventListener();

    @Override
    public void onBeginAdBreak(final AdBreak adBreak) { }

    @Override
    public void onEndAdBreak(final AdBreak adBreak) { }

    /**
     * Break errors are dropped as well, so nothing is logged or rethrown from here.
     */
    @Override
    public void onAdBreakError(final AdBreak adBreak, final AdError error) { }

    @Override
    public void onBeginAdClip(final AdClip clip) { }

    @Override
    public void onEndAdClip(final AdClip clip) { }

    @Override
    public void onAdClipError(final AdClip clip, final AdError error) { }
}
