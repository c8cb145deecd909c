/*
 * Bundles the listener and the creative init params that a PRELOAD message needs. Both are
 * required to be non-null at construction.
 */
package com.amazon.avod.playback.session.iva.simid.message;

import com.amazon.avod.playback.session.iva.simid.AdClipSimidPlayerListener;
import com.google.common.base.Preconditions;

/**
 * Arguments for the PRELOAD message.
 */
public class PreloadArgs {
    public final AdClipSimidPlayerListener mAdClipSimidListener;
    /**
     * Not final, so the init params can be swapped after construction. No null check guards later
     * assignments.
     */
    public CreativeInitParams mInitParams;

    public PreloadArgs(final AdClipSimidPlayerListener adClipSimidListener,
                       final CreativeInitParams initParams) {
        mAdClipSimidListener =
                Preconditions.checkNotNull(adClipSimidListener, "adClipSimidPlayerListener");
        mInitParams = Preconditions.checkNotNull(initParams, "initParams");
    }
}
