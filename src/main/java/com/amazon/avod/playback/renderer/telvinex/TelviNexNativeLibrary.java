/*
 * Names the TelviNex native library for the loading base class and supplies its initialize step,
 * which passes the application context from the shared context to TelviNexInitialization.
 */
package com.amazon.avod.playback.renderer.telvinex;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibraryBase;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The TelviNex renderer's native library. Its helper libraries are copied into a library path
 * before it is loaded.
 */
public class TelviNexNativeLibrary extends LoadableNativeLibraryBase {
    private final MediaSystemSharedContext mContext;

    public TelviNexNativeLibrary(@Nonnull final MediaSystemSharedContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public List<String> getLibraryNames() {
        // Returns a new mutable list on each call, holding the single library name.
        return Lists.newArrayList("AIVTelviNexRenderer");
    }

    @Override
    public void initialize() {
        TelviNexInitialization.initialize(mContext.getAppContext());
    }
}
