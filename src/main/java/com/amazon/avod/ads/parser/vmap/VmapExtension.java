package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

/** Holds data from the Extension items */
public class VmapExtension {

    public VmapExtension(final String extensionType, final String extension) {
        // extensionType is required. A null value throws NullPointerException.
        Preconditions.checkNotNull(extensionType, "extensionType");
    }
}
