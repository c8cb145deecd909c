package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * The entire VAST document that wraps all Ads.
 */
public class VastDocument {
    public final List<VastAd> mAds;

    public VastDocument(@Nonnull final String version, final List<VastAd> ads) {
        // version must be non-null. ads is not checked and is stored by reference.
        checkNotNull(version, "version");
        mAds = ads;
    }
}
