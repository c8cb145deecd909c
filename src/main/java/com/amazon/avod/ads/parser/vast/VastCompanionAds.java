/*
 * Groups companion ads with a required mode of all, any or none, as one kind of creative content.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

public class VastCompanionAds implements VastCreativeContent {
    public static enum AdsRequired { all, any, none }

    public final AdsRequired mRequired;
    public final List<VastCompanion> mCompanions;

    public VastCompanionAds(final AdsRequired required, final List<VastCompanion> companions) {
        mRequired = required;
        mCompanions = companions;
    }
}
