package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.vast.VastDocument;

import javax.annotation.Nonnull;

/**
 * Object representation of an adBreak element of a VMAP document.
 */
public class VmapVastAdData {

    public final VastDocument mVastDocument;

    public VmapVastAdData(@Nonnull final VastDocument vastDocument) {
        mVastDocument = vastDocument;
    }
}
