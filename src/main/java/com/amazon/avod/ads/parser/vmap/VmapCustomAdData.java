package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

/** Holds data from the CustomAdData element */
public class VmapCustomAdData {
    public VmapCustomAdData(final String templateType, final String data) {
        // templateType is required. A null value throws NullPointerException.
        Preconditions.checkNotNull(templateType, "templateType");
    }
}
