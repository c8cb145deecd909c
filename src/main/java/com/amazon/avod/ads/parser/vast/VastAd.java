package com.amazon.avod.ads.parser.vast;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ad represents all the metadata necessary for a <Wrapper>, <InLine> or <Inline with up to one VPAID resource.
 */
public class VastAd {
    public final String mId;

    // Can be optional.
    @Nullable public final Integer mSequence;

    @Nonnull public final VastAdData mAdData;

    /**
     * id is not checked and may be null. sequence is null when absent. Only adData is required.
     */
    public VastAd(final String id, @Nullable final Integer sequence, @Nonnull final VastAdData adData) {
        mId = id;
        mSequence = sequence;
        checkNotNull(adData, "adData");
        mAdData = adData;
    }
}
