/*
 * Pairs an AdPlan with an optional CuepointPlaylist in an immutable result. The constructor
 * rejects null for either argument, so a missing playlist must be passed as Optional.absent().
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.avod.media.ads.AdPlan;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class AdPlanResult {
    public final AdPlan mAdPlan;
    public final Optional<CuepointPlaylist> mCuepointPlaylistOptional;

    public AdPlanResult(final AdPlan adPlan,
                         final Optional<CuepointPlaylist> cuepointPlaylistOptional) {
        mAdPlan = Preconditions.checkNotNull(adPlan, "adPlan");
        mCuepointPlaylistOptional = Preconditions.checkNotNull(cuepointPlaylistOptional, "cuepointPlaylistOptional");
    }
}
