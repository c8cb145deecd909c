/*
 * Builds a manifest of ad breaks from parsed VMAP breaks. The static factory wraps each VMAP break
 * in an AdBreakInfo that shares one HTTP client, and the constructor copies the resulting list.
 */
package com.amazon.avod.ads.api;

import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vmap.VmapAdBreak;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The ad breaks of a VMAP document.
 */
public class AdManifest {
    /** Mutable, so callers may sort it. */
    public final List<AdBreakInfo> mAdBreaks;

    public AdManifest(@Nonnull final List<AdBreakInfo> adBreaks) {
        // Copies into a new ArrayList, so the public list can be sorted without touching the
        // caller's list. A null list fails here with a NullPointerException naming adBreaks.
        mAdBreaks = new ArrayList<>(Preconditions.checkNotNull(adBreaks, "adBreaks"));
    }

    /**
     * @return a manifest with one break per VMAP ad break (none for a null list), each
     * fetching and beaconing through the given client.
     */
    @Nonnull
    public static AdManifest createAdManifest(final List<VmapAdBreak> vmapAdBreaks,
            @Nonnull final AdHttpClient httpClient) {
        final List<AdBreakInfo> adBreaks = new ArrayList<>();
        // A null VMAP list gives an empty manifest rather than an error.
        if (vmapAdBreaks != null) {
            for (final VmapAdBreak vmapAdBreak : vmapAdBreaks) {
                adBreaks.add(new AdBreakInfo(vmapAdBreak, httpClient));
            }
        }
        return new AdManifest(adBreaks);
    }
}
