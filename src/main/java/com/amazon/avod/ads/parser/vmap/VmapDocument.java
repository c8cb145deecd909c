/*
 * Top-level result of parsing a VMAP document, holding its ad breaks and extensions; a null
 * version throws NullPointerException.
 */
package com.amazon.avod.ads.parser.vmap;

import com.google.common.base.Preconditions;

import java.util.List;

/** This class defines parsed VMAP data */

public class VmapDocument {
    public final List<VmapAdBreak> mAdBreaks;
    public final List<VmapExtension> mExtensions;

    public VmapDocument (final String version, final List<VmapAdBreak> mAdBreaks,
            final List<VmapExtension> extensions) {
        Preconditions.checkNotNull(version, "version");
        // The parameter has the field's name, so the this. prefix is what makes the assignment
        // reach the field; the list is stored as given, not copied.
        this.mAdBreaks = mAdBreaks;
        this.mExtensions = extensions;
    }
}
